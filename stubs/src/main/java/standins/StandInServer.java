package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the viewer calls and this machine cannot have. One small HTTP
 * server on a local port serves each of them under its own path:
 * <ul>
 * <li>/lunaai/..., /openai-cataloger-chat, /image-to-text, /openai-image-chat: the AI service (AiService)</li>
 * <li>/library/login, /library/activities, /library/schema: the library server (LibraryServer)</li>
 * <li>/recaptcha/...: reCAPTCHA v1 and v3, page script and verification (Recaptcha)</li>
 * <li>/mediaprocessor/...: the media processor; /gateway/e/library/...: the external-media gateway (MyMedia)</li>
 * <li>/mediaprocessor/library/...: the library editor's media processor (LibraryMedia)</li>
 * <li>/depaul/...: DePaul's sign-in page, token validation and CAS logout (DePaulSso)</li>
 * <li>/ping: the search engines' sitemap ping; /collect, /batch: Google Analytics (Recorders)</li>
 * </ul>
 * Settings: the file named by the first argument (else the system property standins.settings, else
 * standins.properties on the class path); system properties override single keys. Data live in
 * standins.dir.
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        String file = args.length > 0 ? args[0] : System.getProperty("standins.settings");
        InputStream in = file != null ? new FileInputStream(file)
                : StandInServer.class.getClassLoader().getResourceAsStream("standins.properties");
        if (in != null) {
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        settings.putAll(System.getProperties());

        String host = settings.getProperty("standins.host", "127.0.0.1");
        int port = Integer.parseInt(settings.getProperty("standins.port", "8091"));
        String base = settings.getProperty("standins.publicUrl", "http://" + host + ":" + port);
        File dir = new File(settings.getProperty("standins.dir", "/tmp/luna/standins"));
        dir.mkdirs();

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        new AiService(settings).register(server);
        new LibraryServer(settings, new File(dir, "library")).register(server);
        new Recaptcha(settings, base).register(server);
        new MyMedia(settings, base, new File(dir, "mymedia")).register(server);
        new LibraryMedia(base, new File(dir, "librarymedia")).register(server);
        new DePaulSso(settings).register(server);
        new Recorders(new File(dir, "recorded")).register(server);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-ins listening on " + base + ", data in " + dir.getAbsolutePath());
    }
}
