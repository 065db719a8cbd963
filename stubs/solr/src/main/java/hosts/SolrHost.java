// Solr JVM for local runs and tests of chat-service: real Solr (JettySolrRunner of solr-test-framework) on
// http://localhost:8983/solr with the core `chat`, whose conf is copied from src/main/solr/chat/conf at each start.
// Usage: SolrHost <conf dir> <solr home (recreated)>
package hosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public class SolrHost {
    public static void main(String[] args) throws Exception {
        Path conf = Path.of(args[0]);
        Path home = Path.of(args[1]);
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path core = Files.createDirectories(home.resolve("chat"));
        Files.writeString(home.resolve("solr.xml"), "<solr/>\n");
        Files.writeString(core.resolve("core.properties"), "name=chat\n");
        Files.createDirectories(core.resolve("conf"));
        try (Stream<Path> files = Files.list(conf)) {
            for (Path file : files.toList()) Files.copy(file, core.resolve("conf").resolve(file.getFileName()));
        }
        JettySolrRunner solr = new JettySolrRunner(home.toString(),
            JettyConfig.builder().setPort(8983).setContext("/solr").stopAtShutdown(true).build());
        solr.start();
        solr.getCoreContainer().waitForLoadingCoresToFinish(120_000);
        System.out.println("solr up on " + solr.getBaseUrl() + ", cores " + solr.getCoreContainer().getAllCoreNames());
    }
}
