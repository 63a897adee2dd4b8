package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.fenlerel.markup.Node;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.index.EntryTree;
import com.fenlerel.msdict.index.core.ProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sample dictionary in src/main/assets, opened and asked through DictionaryService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DictionaryServiceTest {
    static final Charset UTF8 = Charset.forName("UTF-8");
    DictionaryService service;
    CacheProgressTask current;
    boolean done;

    /** The relay DictionaryManager puts between the service and the running task. */
    class Relay implements TaskListener, DictionaryService.UpdateListener {
        public void onTaskDone() { current.onTaskDone(); done = true; }
        public void onStatus(String m) { current.onStatus(m); }
        public void onData(String t, int id, InputStream v) { current.onData(t, id, v); }
        public void onFileReady(String t, Node v, String p) { current.onFileReady(t, v, p); }
        public void onFailure(Throwable c) { current.onFailure(c); }
        public void onMessage(String m) { current.onMessage(m); }
        public void onFinished() { current.onFinished(); }
        public void onBegin() { current.onBegin(); }
        public void onStarted() { current.onStarted(); }
        public void onProgress(long a, long b) { current.onProgress(a, b); }
        public void onProgress(int p) { current.onProgress(p); }
        public void onEnd() { current.onEnd(); }
    }

    /** A task that notes the hooks it gets. */
    static class Probe extends CacheProgressTask {
        final List<String> events = new ArrayList<String>();
        Node tree;
        byte[] data;

        Probe(String url) { super(url); }
        protected Context getContext() { return null; }
        public void setWord(String w) { events.add("word " + w); }
        public void onEntryIndex(int i) { events.add("index " + i); }
        public void onCounts(long a, long b) { events.add("counts " + a + " " + b); }
        public void onNotFound(String url) { events.add("not found " + url); }
        public void onError(Throwable e) { events.add("error " + e.getClass().getSimpleName()); }
        public void onUpdate() { events.add("update"); }
        public void onComplete() { events.add("complete"); }

        public void onDocumentLoaded(String title, Node t, String url) {
            events.add("tree " + title);
            tree = t;
        }

        public void onDataLoaded(String url, int type, InputStream in) {
            events.add("data " + type);
            try {
                data = new byte[4];
                in.read(data);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends CacheProgressTask> T run(T task) throws Exception {
        current = task;
        done = false;
        service.execute(task.getRequest());
        for (int i = 0; i < 2000 && !done; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done);
        return task;
    }

    List<String> events(String request) throws Exception {
        return run(new Probe(request)).events;
    }

    @Before
    public void open() {
        Relay relay = new Relay();
        service = new DictionaryService(RuntimeEnvironment.getApplication(), relay, relay);
        service.setDataPath(new File("src/main/assets/dictionaries").getAbsolutePath());
    }

    @Test
    public void opensTheSampleAndListsItsEntriesInCollationOrder() throws Exception {
        assertEquals("Sample Nature Dictionary", service.getDictionaries()[0].getDisplayName());
        assertEquals(Arrays.asList("complete"), events("sample"));
        assertEquals(32, service.getEntryCount());
        // a page not cached yet reads as null, and the next open caches it
        assertNull(service.getEntryText(30));
        assertEquals(Arrays.asList("update", "complete"), events("sample"));
        assertEquals("wind", service.getEntryText(30));

        assertEquals(Arrays.asList("counts 14 1", "complete"), events("sample?type=5"));
        List<String> build = events("sample?type=4");
        assertEquals("index 14", build.get(build.size() - 2));
        ProductInfo collation = service.getProductInfo();
        for (int i = 1; i < service.getEntryCount(); i++)
            assertTrue(collation.compareKeys(service.getEntryKey(i - 1).getBytes(UTF8),
                    service.getEntryKey(i).getBytes(UTF8), true, true) < 0);
    }

    @Test
    public void answersEntriesWordsPrefixesAndResources() throws Exception {
        Probe apple = run(new Probe("sample?idx=0"));
        assertEquals(Arrays.asList("index 0", "word apple", "tree apple", "complete"), apple.events);
        Node body = apple.tree.getBody();
        Node pos = body.getFirstChild().getFirstChild();
        assertEquals(2, pos.getStyle().fontStyle);
        assertEquals("noun", com.fenlerel.msdict.viewer.dictionary.NodeText.getText(pos));
        List<String> links = new ArrayList<String>();
        for (Node n = apple.tree; n != null; n = n.getNext())
            if (n.getType() == 7 || n.getType() == 6)
                links.add(n.getAttribute(1));
        assertEquals(Arrays.asList("?txt=apple.spx&data", "?txt=orchard", "?txt=pear", "?txt=apple.png"), links);

        assertEquals(Arrays.asList("word PEAR", "counts 1 0", "index 21", "word pear", "tree pear", "complete"),
                events("sample?txt=PEAR"));
        assertEquals(Arrays.asList("word zebra", "counts 0 0", "not found sample?txt=zebra", "complete"),
                events("sample?txt=zebra"));
        assertEquals(Arrays.asList("error MissingDataException", "complete"), events("nosuch?idx=0"));

        Probe rai = run(new Probe("sample?type=3&txt=rai"));
        assertEquals("index 23", rai.events.get(1));
        Node items = rai.tree.getFirstChild();
        assertEquals("?idx=23", items.getFirstChild().getFirstChild().getAttribute(1));
        assertEquals("?idx=24", items.getLastChild().getFirstChild().getAttribute(1));

        Probe sound = run(new Probe("sample?txt=apple.spx&data"));
        assertEquals(Arrays.asList("word apple.spx", "data 2", "complete"), sound.events);
        assertEquals("OggS", new String(sound.data, UTF8));
        assertEquals("\u0089PNG", new String(run(new Probe("sample?txt=apple.png")).data, "ISO-8859-1"));

        final boolean[] none = { false };
        run(new DictionaryLoader("sample?txt=qq", new Runnable() {
            public void run() { none[0] = true; }
        }) {
            protected Context getContext() { return null; }
        });
        assertTrue(none[0]);
    }

    @Test
    public void servesTheContentsTreeAndItsTopics() throws Exception {
        EntryTree toc = new EntryTree(run(new Probe("sample?special&locate&idx=0")).tree);
        assertEquals(5, toc.size());
        assertEquals("Fruit", toc.labelAt(0));
        EntryTree fruit = toc.subtree(0);
        assertEquals("Citrus", fruit.labelAt(6));
        assertEquals("lime", fruit.subtree(6).labelAt(1));

        CacheRequest topic = new CacheRequest();
        topic.setType((byte) 1);
        topic.setPath(fruit.subtree(6).keyAt(1));
        topic.setFlag((byte) 1);
        assertTrue(events("sample?" + topic).contains("tree lime"));
        assertNotNull(service.getAboutTree());

        // a cancelled request still ends, with nothing else
        current = new Probe("sample?idx=3");
        done = false;
        service.execute(current.getRequest());
        service.cancelCurrent();
        for (int i = 0; i < 2000 && !done; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("complete"), ((Probe) current).events);
    }

    @Test
    public void theManagerKeepsAUrlWithoutQueryAndIgnoresCountsWithNoTask() {
        assertEquals("sample", DictionaryManager.stripQuery("sample"));
        assertEquals("sample", DictionaryManager.stripQuery("sample?idx=0"));
        DictionaryManager.getInstance(RuntimeEnvironment.getApplication()).callbacks.onProgress(14L, 1L);
    }
}
