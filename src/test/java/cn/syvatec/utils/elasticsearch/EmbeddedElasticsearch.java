package cn.syvatec.utils.elasticsearch;

import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A real Elasticsearch node on localhost:9200, run in this JVM with a fresh data folder. The
 * tests start and close it; main starts it and keeps it running until the process is stopped.
 */
public class EmbeddedElasticsearch extends Node {

    public EmbeddedElasticsearch() throws Exception {
        super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
                .put("path.home", Files.createTempDirectory("elasticsearch").toString())
                .put("cluster.name", "embedded")
                .put("http.port", 9200)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build(), null), Collections.singletonList(Netty4Plugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(final String nodeName) {
    }

    public static void main(String... args) throws Exception {
        new EmbeddedElasticsearch().start();
        System.out.println("Elasticsearch is running on localhost:9200");
        // The node's own threads are daemons, so this thread waits to keep the process alive.
        Thread.currentThread().join();
    }
}
