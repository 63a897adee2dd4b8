package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlerel.IntRef;
import com.fenlerel.Ref;
import com.fenlerel.markup.Node;
import com.fenlerel.markup.StyleBitsSource;
import com.fenlerel.msdict.core.index.WordMatcher;
import com.fenlerel.msdict.engine.InflateException;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.engine.index.storage.errors.MissingDataException;
import com.fenlerel.msdict.index.BlockCache;
import com.fenlerel.msdict.index.DictionaryChangedException;
import com.fenlerel.msdict.index.DictionaryData;
import com.fenlerel.msdict.index.EntryTree;
import com.fenlerel.msdict.index.InflateDecoder;
import com.fenlerel.msdict.index.PageIndex;
import com.fenlerel.msdict.index.core.ProductInfo;
import com.fenlerel.msdict.index.core.util.PathUtils;
import com.fenlerel.msdict.parser.DefaultParserFactory;
import com.fenlerel.msdict.parser.EntryParser;
import com.fenlerel.msdict.parser.TextDecoder;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.parser.TagParser;
import com.fenlerel.text.TextStyle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.io.stream.util.StreamUtils;

/**
 * The dictionary engine behind DictionaryManager. It lists the dictionaries shipped in
 * assets/&lt;assets_cache_folder&gt;/, one folder each, opens one from the same folder name under
 * the data path and runs the queue's requests on a worker thread, answering on the main thread.
 * <p>
 * A dictionary folder holds three files:
 * <ul>
 * <li>HEADER, DictionaryData's tag tree: 1 title, 15 language, 18 name, 19 copyright, 4 encoding
 * (0 UTF-8, else ISO-8859-1), 24 two numbers packed as a*100+b, 30 the collation (DictionaryIndex's
 * binary or tagged form), 3 the style sheet as raw data (lines "selector name=value ...", with
 * fontStyle, fontSize, color, decoration, alignment), and three page tables: 7 the word list in
 * REC_0, 21 the articles and 27 the named items in REC_1;</li>
 * <li>REC_0 and REC_1, BlockCache record files of PageIndex pages. Word record i holds the key of
 * entry i and, when it differs, the text shown; article record i holds the headword and the tag
 * stream of entry i for EntryParser; an item record holds a name and either a tag stream
 * ("#contents", the contents tree; "#about" and "#links", the About screen) or a resource's bytes
 * ("*.spx" is Speex sound, type 2; anything else, such as an image, type 1).</li>
 * </ul>
 * The product configuration (ad units, store products, trial and registration numbers, the
 * edition's flags) is the values resource res/values/product.xml.
 */
public class DictionaryService {
    public interface UpdateListener {
        void onBegin();

        void onStarted();

        void onProgress(long first, long second);

        void onProgress(int index);

        void onEnd();
    }

    /** The two numbers packed in the open dictionary's header. */
    public static class ServiceListener {
        private final int width, height;

        ServiceListener(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    static final String LATIN1 = "ISO-8859-1";
    private static final int DONE = 0, WORD = 1, TREE = 2, DATA = 3, FAIL = 4, INDEX = 5, COUNTS = 6,
            BEGIN = 7, END = 8, THEN = 9;

    /** An open dictionary. */
    static class Open {
        DictionaryInfo info;
        DictionaryData header;
        ProductInfo collation;
        String charset;
        BlockCache rec0, rec1;
        PageIndex words, articles, items;
        int count;
        File dir;
        long stamp;
        final StyleBitsSource styles = new StyleBitsSource();
    }

    private final Context context;
    private final TaskListener tasks;
    private final UpdateListener updates;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Vector<Integer> wanted = new Vector<Integer>();
    private DictionaryInfo[] dictionaries;
    private String mainDir;
    private Open current;
    private int serial;
    private volatile int running, cancelled = -1;

    public DictionaryService(Context context, TaskListener tasks, UpdateListener updates) {
        this.context = context;
        this.tasks = tasks;
        this.updates = updates;
    }

    // requests

    /**
     * Runs "&lt;data file&gt;?&lt;CacheRequest&gt;" (an empty data file means the open dictionary) or
     * a bare data file, which opens that dictionary and loads the entries asked for while they were
     * not cached. onTaskDone always ends the answer.
     */
    public void execute(final String request) {
        final int id = ++serial;
        running = id;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheRequest r = answer(id, request);
                    if (r != null)
                        cache(id, current, r.getType() == 4);
                } catch (Throwable t) {
                    send(id, FAIL, t, null, null);
                }
                send(id, DONE, null, null, null);
            }
        });
    }

    /** Drops the rest of the running request's answer, except its onTaskDone. */
    public void cancelCurrent() {
        cancelled = running;
    }

    /** Answers a request; returns a cache request (type 4 or 5), which runs outside the lock. */
    private synchronized CacheRequest answer(int id, String request) throws IOException {
        int q = request.indexOf('?');
        String code = q < 0 ? request : request.substring(0, q);
        Open d = code.length() == 0 && current != null ? current : open(code);
        if (q < 0) {
            if (!wanted.isEmpty()) {
                send(id, BEGIN, null, null, null);
                for (Integer i : wanted)
                    d.words.readKey(i, d.charset);
                wanted.clear();
                send(id, END, null, null, null);
            }
            return null;
        }
        CacheRequest r = CacheRequest.parse(request.substring(q + 1));
        if (r.isSpecial()) {
            byte[] toc = item(d, "#contents");
            send(id, TREE, d.header.getTitle(), toc == null ? null : parse(d, toc), request);
        } else if (r.getType() == 1 && r.getPath() != null) {
            Ref entry = new Ref(), offset = new Ref();
            byte[] toc = item(d, "#contents");
            if (toc != null && new EntryTree(parse(d, toc)).findRecord(r.getPath(), entry, offset)
                    && entry.value < d.count)
                entry(id, d, (int) entry.value, request);
            else
                send(id, TREE, r.getPath(), null, request);
        } else if (r.getType() == 1) {
            if (r.getIndex() < d.count)
                entry(id, d, r.getIndex(), request);
            else
                send(id, TREE, null, null, request);
        } else if (r.getType() == 2) {
            word(id, d, r.getQuery(), request);
        } else if (r.getType() == 0 || r.getType() == 3) {
            prefix(id, d, r.getQuery(), request);
        } else if (r.getType() == 4 || r.getType() == 5) {
            return r;
        }
        return null;
    }

    private void entry(int id, Open d, int index, String request) throws IOException {
        String headword = d.words.readValue(index, d.charset);
        send(id, INDEX, index, null, null);
        send(id, WORD, headword, null, null);
        byte[] article = d.articles.readValue(index, LATIN1).getBytes(LATIN1);
        send(id, TREE, headword, parse(d, article), request);
    }

    /**
     * A word: the first entry matching it exactly, else a resource of that name, else the first
     * entry starting with it, else not found; the counts of exact and starting matches come first.
     */
    private void word(int id, Open d, String word, String request) throws IOException {
        send(id, WORD, word, null, null);
        Ref start = new Ref(), count = new Ref();
        d.words.findRange(word.getBytes(d.charset), false, start, count);
        long near = 0;
        if (count.value == 0) {
            byte[] resource = item(d, word);
            if (resource != null) {
                send(id, DATA, request, word.endsWith(".spx") ? 2 : 1, new ByteArrayInputStream(resource));
                return;
            }
            for (int i = (int) start.value; near < 2 && i < d.count && matches(d, i, word); i++)
                near++;
        }
        send(id, COUNTS, count.value, near, null);
        if (count.value + near == 0)
            send(id, TREE, word, null, request);
        else
            entry(id, d, (int) start.value, request);
    }

    /** Up to ten entries starting with prefix as a list of links, then the first one's index. */
    private void prefix(int id, Open d, String prefix, String request) throws IOException {
        Ref start = new Ref(), count = new Ref();
        d.words.findRange(prefix.getBytes(d.charset), false, start, count);
        Node root = Node.create(0), list = root.addChild(8);
        for (int i = (int) start.value, n = 0; n < 10 && i < d.count && matches(d, i, prefix); i++, n++) {
            Node link = list.addChild(9).addChild(7);
            link.setAttribute(1, "?idx=" + i);
            link.addChild(1).setText(d.words.readValue(i, d.charset));
        }
        send(id, TREE, prefix, root, request);
        send(id, INDEX, (int) start.value, null, null);
    }

    private boolean matches(Open d, int index, String prefix) throws IOException {
        return WordMatcher.matchesPattern(d.words.readKey(index, d.charset), prefix, d.collation,
                d.header.getLanguage());
    }

    /** The number of pages and of those cached; to build, loads each one, counting. */
    private void cache(int id, Open d, boolean build) {
        Vector<Object[]> pages = new Vector<Object[]>();
        int cached = 0;
        for (DictionaryData.Block[] table : new DictionaryData.Block[][] { d.header.getHeadwords(),
                d.header.getTranslations(), d.header.getExamples() })
            for (int i = 0; table != null && i < table.length; i++) {
                BlockCache rec = table == d.header.getHeadwords() ? d.rec0 : d.rec1;
                pages.add(new Object[] { rec, table[i].offset });
                cached += rec.isLoaded(table[i].offset) ? 1 : 0;
            }
        send(id, COUNTS, (long) pages.size(), (long) cached, null);
        for (int k = 0; build && k < pages.size(); k++) {
            ((BlockCache) pages.get(k)[0]).load((Integer) pages.get(k)[1]);
            send(id, INDEX, k + 1, null, null);
        }
    }

    /** Opens the entry's page on the worker, then runs then on the main thread. */
    public void loadEntryThen(final int index, final Runnable then) {
        final int id = ++serial;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DictionaryService.this) {
                    try {
                        if (current != null && index < current.count)
                            current.words.readKey(index, current.charset);
                    } catch (Exception e) {
                        Log.w("DictionaryService", e);
                    }
                }
                send(id, THEN, then, null, null);
            }
        });
    }

    /** Opens the dictionary now, then runs run (if any). */
    public void runOnDictionary(DictionaryInfo info, Runnable run) {
        try {
            open(info.getDataFile());
            if (run != null)
                run.run();
        } catch (Exception e) {
            Log.w("DictionaryService", e);
        }
    }

    private void send(final int id, final int kind, final Object a, final Object b, final Object c) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (id == cancelled && kind != DONE)
                    return;
                switch (kind) {
                case DONE: tasks.onTaskDone(); break;
                case WORD: tasks.onStatus((String) a); break;
                case TREE: tasks.onFileReady((String) a, (Node) b, (String) c); break;
                case DATA: tasks.onData((String) a, (Integer) b, (InputStream) c); break;
                case FAIL: tasks.onFailure((Throwable) a); break;
                case INDEX: updates.onProgress((Integer) a); break;
                case COUNTS: updates.onProgress((Long) a, (Long) b); break;
                case BEGIN: updates.onBegin(); break;
                case END: updates.onEnd(); break;
                case THEN: if (a != null) ((Runnable) a).run(); break;
                }
            }
        });
    }

    // opening

    private synchronized Open open(String code) throws MissingDataException {
        DictionaryInfo info = findDictionary(null, code);
        if (info == null)
            throw new MissingDataException(new FileNotFoundException(code));
        if (current != null && current.info == info)
            return current;
        File dir = new File(mainDir + PathUtils.toFolderName(info.getUrl()));
        Open d = new Open();
        d.info = info;
        d.header = new DictionaryData(read(new File(dir, "HEADER")));
        d.collation = new ProductInfo(d.header.getPayload());
        d.charset = d.header.getEncoding() == 0 ? "UTF-8" : LATIN1;
        d.rec0 = new BlockCache(new File(dir, "REC_0"), new InflateDecoder());
        d.rec1 = new BlockCache(new File(dir, "REC_1"), new InflateDecoder());
        d.words = pages(d, d.rec0, d.header.getHeadwords());
        d.articles = pages(d, d.rec1, d.header.getTranslations());
        d.items = pages(d, d.rec1, d.header.getExamples());
        for (DictionaryData.Block b : d.header.getHeadwords())
            d.count += b.length;
        if (d.header.getStringData() != null)
            readStyles(d.styles, d.header.getStringData(), d.charset);
        d.dir = dir;
        d.stamp = stamp(dir);
        wanted.clear();
        return current = d;
    }

    private static PageIndex pages(Open d, BlockCache rec, DictionaryData.Block[] blocks) {
        if (blocks == null)
            return null;
        for (DictionaryData.Block b : blocks)
            if (b.offset >= rec.getPageCount())
                throw new DictionaryChangedException();
        PageIndex p = new PageIndex();
        p.setCache(rec);
        p.configure(d.collation, blocks);
        return p;
    }

    private static byte[] read(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return StreamUtils.readBytes(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MissingDataException(e);
        }
    }

    /** Style sheet lines: a selector ("h1", ".pos", "span.pos"), then name=value pairs. */
    static void readStyles(StyleBitsSource sheet, byte[] text, String charset) {
        try {
            for (String line : new String(text, charset).split("\n")) {
                String[] f = line.trim().split("\\s+");
                TextStyle s = new TextStyle();
                for (int i = 1; i < f.length; i++) {
                    String name = f[i].substring(0, f[i].indexOf('='));
                    long v = Long.decode(f[i].substring(name.length() + 1));
                    if (name.equals("fontStyle")) {
                        s.fontStyle = (int) v;
                        s.flags |= 0x40;
                    } else if (name.equals("fontSize")) {
                        s.fontSize = (int) v;
                        s.flags |= 0x1000;
                    } else if (name.equals("color")) {
                        s.color = v;
                        s.flags |= 0x200;
                    } else if (name.equals("decoration")) {
                        s.decoration = (int) v;
                        s.flags |= 0x2000;
                    } else if (name.equals("alignment")) {
                        s.alignment = (int) v;
                        s.flags |= 0x4;
                    }
                }
                if (f.length > 1)
                    sheet.setStyles(f[0], s);
            }
        } catch (IOException e) {
            throw new InflateException(e);
        }
    }

    /** A named item's bytes, or null. */
    private static byte[] item(Open d, String name) throws IOException {
        if (d.items == null)
            return null;
        Ref start = new Ref(), count = new Ref();
        d.items.findRange(name.getBytes(d.charset), false, start, count);
        return count.value == 0 ? null : d.items.readValue((int) start.value, LATIN1).getBytes(LATIN1);
    }

    private static Node parse(Open d, byte[] stream) {
        EntryParser p = new DefaultParserFactory().create(d.styles, new TextDecoder(d.charset));
        TagParser tp = new TagParser();
        tp.setHandler(p);
        if (tp.parse(stream))
            throw new InflateException();
        return p.getRoot();
    }

    private synchronized Node tree(String name) throws InflateException {
        try {
            byte[] b = current == null ? null : item(current, name);
            return b == null ? null : parse(current, b);
        } catch (IOException e) {
            throw new MissingDataException(e);
        }
    }

    // the dictionaries

    public DictionaryInfo[] getDictionaries() {
        if (dictionaries == null) {
            String folder = context.getString(R.string.assets_cache_folder);
            try {
                Vector<DictionaryInfo> list = new Vector<DictionaryInfo>();
                for (String name : context.getAssets().list(folder)) {
                    // a listing may give the files under a folder ("sample/HEADER"): keep the folder
                    name = name.split("/")[0];
                    if (!list.isEmpty() && list.lastElement().getName().equals(name))
                        continue;
                    InputStream in = context.getAssets().open(folder + "/" + name + "/HEADER");
                    String title = new DictionaryData(StreamUtils.readBytes(in)).getTitle();
                    in.close();
                    list.add(new DictionaryInfo(name, title, 0, 1, name, null, null, null, null, false));
                }
                dictionaries = list.toArray(new DictionaryInfo[list.size()]);
            } catch (IOException e) {
                Log.w("DictionaryService", e);
                return new DictionaryInfo[0];
            }
        }
        return dictionaries;
    }

    /** The dictionary with the given name or with the given data file or source. */
    public DictionaryInfo findDictionary(String name, String code) {
        for (DictionaryInfo di : getDictionaries())
            if ((name != null && name.equals(di.getName()))
                    || (code != null && (code.equals(di.getDataFile()) || code.equals(di.getUrl()))))
                return di;
        return null;
    }

    public synchronized String getCurrentDictionaryCode() {
        return current == null ? null : current.info.getDataFile();
    }

    public int getDictionaryIndex(Context context) {
        DictionaryInfo[] list = getDictionaries();
        for (int i = 0; i < list.length; i++)
            if (current != null && list[i] == current.info)
                return i;
        return -1;
    }

    public String getDictionaryName(int index) {
        return getDictionaries()[index].getName();
    }

    /** Whether the dictionary's files are in the data path. */
    public boolean hasDictionary(String dataFile) {
        DictionaryInfo di = findDictionary(null, dataFile);
        return di != null && new File(mainDir + PathUtils.toFolderName(di.getUrl()), "HEADER").exists();
    }

    public synchronized boolean isOnline() {
        return current != null;
    }

    /** Whether the open dictionary's files changed on disk since it was opened. */
    public synchronized boolean isChanged() {
        return current != null && stamp(current.dir) != current.stamp;
    }

    private static long stamp(File dir) {
        long stamp = 0;
        for (String name : new String[] { "HEADER", "REC_0", "REC_1" }) {
            File f = new File(dir, name);
            stamp = stamp * 31 + f.lastModified() + f.length();
        }
        return stamp;
    }

    public synchronized void reload() {
        current = null;
        dictionaries = null;
    }

    public synchronized void setDataPath(String path) {
        mainDir = path;
        current = null;
    }

    /** 0 selects the app's folder on external storage, 1 the internal one. */
    public void selectStorage(Context context, int storage) {
        File dir = storage == 0 ? context.getExternalFilesDir(null) : null;
        setDataPath((dir != null ? dir : context.getFilesDir()).getPath());
    }

    public String getMainDir() {
        return mainDir;
    }

    public String getStoragePath() {
        return mainDir;
    }

    public String getDownloadPath() {
        return mainDir;
    }

    // the open dictionary

    public synchronized int getEntryCount() {
        return current == null ? 0 : current.count;
    }

    /** The key of entry index, or null while its page is not cached (the next open loads it). */
    public synchronized String getEntryKey(int index) {
        return entryText(index, true);
    }

    /** The text shown for entry index, or null while its page is not cached. */
    public synchronized String getEntryText(int index) {
        return entryText(index, false);
    }

    private String entryText(int index, boolean key) {
        if (current == null || index < 0 || index >= current.count)
            return null;
        if (!current.words.isCached(index)) {
            if (!wanted.contains(index))
                wanted.add(index);
            return null;
        }
        try {
            return key ? current.words.readKey(index, current.charset) : current.words.readValue(index, current.charset);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized boolean isEntryCached(int index) {
        return current != null && index >= 0 && index < current.count && current.words.isCached(index);
    }

    /** Whether an entry matches text exactly. */
    public synchronized boolean hasWord(String text) {
        Ref start = new Ref(), count = new Ref();
        try {
            if (current != null)
                current.words.findRange(text.getBytes(current.charset), false, start, count);
        } catch (Exception e) {
            Log.w("DictionaryService", e);
        }
        return count.value > 0;
    }

    public synchronized ProductInfo getProductInfo() {
        return current == null ? null : current.collation;
    }

    public synchronized String getLanguage() {
        return current == null ? null : current.header.getLanguage();
    }

    public synchronized String getDictionaryTitle() {
        return current == null ? null : current.header.getTitle();
    }

    public synchronized String getRevision() {
        return current == null ? null : current.header.getName();
    }

    public boolean hasContent() {
        return tree("#contents") != null;
    }

    /** The About screen's description of the dictionary. */
    public Node getAboutTree() throws InflateException {
        return tree("#about");
    }

    /** The About screen's links. */
    public Node getLinksTree() throws InflateException {
        return tree("#links");
    }

    public synchronized ServiceListener getListener() {
        IntRef b = new IntRef();
        int a = current == null ? 0 : current.header.splitPosition(b);
        return a == 0 && b.value == 0 ? null : new ServiceListener(a, b.value);
    }

    // the product configuration, res/values/product.xml; the store's public key (getTitle11) and
    // the uncalled sync and title values have none

    public String getFacebookNativeId() { return context.getString(R.string.facebook_native_id); }
    public String getAdmobNativeId() { return context.getString(R.string.admob_native_id); }
    public String getAdmobBannerId() { return context.getString(R.string.admob_banner_id); }
    public String getFacebookBannerId() { return context.getString(R.string.facebook_banner_id); }
    public String getAdmobInterstitialId() { return context.getString(R.string.admob_interstitial_id); }
    public String getFacebookInterstitialId() { return context.getString(R.string.facebook_interstitial_id); }
    public String getAdmobListNativeId() { return context.getString(R.string.admob_list_native_id); }
    public String getLocaleTag() { return null; }
    public boolean isPremium() { return context.getResources().getBoolean(R.bool.premium_edition); }
    public boolean isSubscribed() { return context.getResources().getBoolean(R.bool.subscription_edition); }
    public boolean isSearchAllowed() { return context.getResources().getBoolean(R.bool.search_allowed); }
    public boolean isUpdatable() { return context.getResources().getBoolean(R.bool.updatable); }
    public boolean isSyncing() { return false; }
    public int getSyncState() { return 0; }
    public int getExpiryDays() { return context.getResources().getInteger(R.integer.trial_days); }
    public int getIntValue1() { return context.getResources().getInteger(R.integer.product_number); }
    public int getIntValue2() { return context.getResources().getInteger(R.integer.promo_days); }
    public int getIntValue3() { return context.getResources().getInteger(R.integer.promo_limit); }
    public Long getSmaatoPublisherId() { return (long) context.getResources().getInteger(R.integer.smaato_publisher_id); }
    public Long getSmaatoInterstitialSpaceId() { return (long) context.getResources().getInteger(R.integer.smaato_interstitial_space_id); }
    public Long getSmaatoBannerSpaceId() { return (long) context.getResources().getInteger(R.integer.smaato_banner_space_id); }
    public String getSelectedTitle() { return null; }
    public String getPrimaryTitle() { return context.getString(R.string.sku_premium); }
    public String getSecondaryTitle() { return context.getString(R.string.sku_premium_personal_promo); }
    public String getTitle1() { return context.getString(R.string.sku_monthly); }
    public String getTitle2() { return context.getString(R.string.sku_quarterly); }
    public String getTitle3() { return context.getString(R.string.sku_yearly); }
    public String getTitle4() { return context.getString(R.string.sku_month_charged_yearly); }
    public String getTitle5() { return context.getString(R.string.sku_monthly_promo); }
    public String getTitle6() { return context.getString(R.string.sku_quarterly_promo); }
    public String getTitle7() { return context.getString(R.string.sku_yearly_promo); }
    public String getTitle8() { return context.getString(R.string.sku_month_charged_yearly_promo); }
    public String getTitle9() { return context.getString(R.string.sku_yearly_20); }
    public String getTitle10() { return context.getString(R.string.sku_yearly_20_promo); }
    public String getTitle11() { return null; }
}
