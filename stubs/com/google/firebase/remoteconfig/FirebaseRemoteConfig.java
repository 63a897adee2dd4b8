// Stand-in for Firebase Remote Config, which no registry here serves. The app runs on the
// defaults it gives setDefaults, its own res/xml/default_config.xml: the key/value entries are read
// from that resource, and a key it lacks reads as "", false or 0. The config server is a file on
// this machine: fetch() reads the server's answer from remote_config.xml in the app's files folder,
// in default_config.xml's form, and activateFetched() makes those values win over the defaults.
// With no file a fetch brings nothing new. A fetch completes on the main thread. As the real one,
// there is one instance per FirebaseApp.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    /** The config server's answer, in the app's files folder. */
    public static final String FETCHED_FILE = "remote_config.xml";
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private volatile Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> fetched;
    private volatile Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    public void setDefaults(int resourceId) {
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            defaults = parse(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    private static Map<String, String> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> values = new HashMap<>();
        String tag = null;
        String key = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("entry".equals(tag)) {
                    key = null;
                } else if ("value".equals(tag) && key != null) {
                    values.put(key, "");
                }
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                key = parser.getText();
            } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                values.put(key, parser.getText());
            }
        }
        return values;
    }

    public String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Task<Void> fetch() {
        File file = new File(app.getApplicationContext().getFilesDir(), FETCHED_FILE);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                fetched = parse(parser);
            } catch (XmlPullParserException | IOException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        Map<String, String> values = fetched;
        if (values == null) {
            return false;
        }
        fetched = null;
        activated = values;
        return true;
    }
}
