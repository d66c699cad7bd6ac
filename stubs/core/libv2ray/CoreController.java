package libv2ray;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Xray core's CoreController (libv2ray is not served, and an engine is not
 * rebuilt here). start checks that the config is JSON and that every ext: routing file it names
 * is in the asset folder, then records the config and the TUN descriptor. No traffic moves:
 * measureDelay answers from whether the core is started, and the traffic counters stay at 0.
 */
public final class CoreController {
    public final File assetDirectory;
    public volatile String config;
    public volatile int tunFd = -1;

    public CoreController(File assetDirectory) {
        this.assetDirectory = assetDirectory;
    }

    public void start(String config, int tunFd) throws Exception {
        new JSONObject(config);
        Matcher ext = Pattern.compile("ext:([^:\"]+):").matcher(config);
        while (ext.find()) {
            if (!new File(assetDirectory, ext.group(1)).isFile()) {
                throw new FileNotFoundException("xray asset missing: " + ext.group(1));
            }
        }
        this.tunFd = tunFd;
        this.config = config;
    }

    public void stop() {
        this.config = null;
        this.tunFd = -1;
    }

    /** Delay in ms of a request to url through the core; negative when the core is not started. */
    public long measureDelay(String url) throws Exception {
        // url is ignored and no request is sent: a started core always reports 0 ms, while the
        // real core times an actual request.
        return this.config == null ? -1L : 0L;
    }

    /** "tag,uplink,bytes;tag,downlink,bytes;..." for each tagged outbound of the running config. */
    public String queryAllOutboundTrafficStats() {
        StringBuilder stats = new StringBuilder();
        String running = this.config;
        try {
            JSONArray outbounds = running == null ? new JSONArray()
                    : new JSONObject(running).optJSONArray("outbounds");
            for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
                String tag = outbounds.getJSONObject(i).optString("tag");
                if (!tag.isEmpty()) {
                    stats.append(tag).append(",uplink,0;").append(tag).append(",downlink,0;");
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return stats.toString();
    }
}
