/*
 * Tracks offers to install partner apps, and whether each one was accepted, in a process-wide
 * singleton whose state is saved as one encrypted record. initialize must run before getInstance
 * returns non-null; it reads the record from private app storage, then from per-volume copies, and
 * writes defaults when no copy reads back. acceptOffer moves the app named by offerApp into
 * pendingOfferApp, sets its accepted flag and stores an end day in adFreeDays, computed as a
 * Remote Config day count plus SerialManager.currentDay(). shouldShowOffer and handleOfferState
 * combine Remote Config values, installed-package checks and the stored flags to decide whether to
 * offer an app and whether an accepted one still counts.
 */
package com.fenlerel.msdict.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ads.AdManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OfferManager {

    private static final String TAG = "MSDict";

    /**
     * Name of the record inside the app's private files directory, opened with
     * openFileInput/openFileOutput; saveState writes a second copy per storage volume.
     */
    private static final String STORAGE_ID = ".msOfferAppData";

    /**
     * Last result of refreshOfferInstalled; shared across calls because it is static.
     */
    private static boolean offerInstalled = false;
    private static long lastChecked = 0;
    private static volatile OfferManager instance;


    /**
     * Hidden directory name derived from the package name by initCipher; getMetaDataFile needs it
     * set, so initCipher must run before any load or save.
     */
    private String dataDirName;
    /**
     * AES key from initCipher; the same key must encrypt in writeState and decrypt in readState,
     * or stored records stop reading back.
     */
    private SecretKeySpec cipherKey;
    private Cipher cipher;

    private boolean officeAccepted;
    private boolean fileCommanderAccepted;
    private boolean quickPdfAccepted;
    private boolean translatorAccepted;
    private boolean ubReaderAccepted;
    /**
     * Absolute day on which the accepted offer ends, comparable with SerialManager.currentDay(),
     * not a count of remaining days.
     */
    private int adFreeDays;
    /**
     * App currently offered; holds the string "null" rather than Java null so that writeUTF can
     * store it, and getOfferApp maps it back.
     */
    private String offerApp;
    /**
     * App whose offer was accepted, stored with the same "null" sentinel as offerApp.
     */
    private String pendingOfferApp;


    /**
     * Returns the SHA-1 of the ASCII bytes of input, Base64-encoded; flags 10 are URL_SAFE |
     * NO_WRAP, so the result has no '/' or line break and can serve as a directory name.
     */
    private String hashSha1(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error initializing SHA1 message digest");
        }
        try {
            md.update(input.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        String hash = Base64.encodeToString(digest, 10);
        return hash;
    }

    private OfferManager() {
    }

    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * Double-checked locking on a volatile field creates and loads the instance once; later calls,
     * even with another context, change nothing.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (OfferManager.class) {
                if (instance == null) {
                    instance = new OfferManager();
                    instance.loadState(context);
                }
            }
        }
    }

    /**
     * Writes the fields in a fixed order: office, file commander, UB reader, quick PDF, offerApp,
     * pendingOfferApp, adFreeDays, translator. readState must read in this same order; appending
     * new fields at the end keeps records readable.
     */
    private void writeState(FileOutputStream fileOutput) {
        OutputStream outStream = fileOutput;
        DataOutputStream dataOut = null;
        try {
            // When init fails, the catch leaves outStream as the raw file stream, so the record is
            // written unencrypted.
            if (cipher != null) {
                try {
                    cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
                    outStream = new CipherOutputStream(outStream, cipher);
                } catch (Throwable ignore) {
                }
            }
            // Each field has its own try, so one failed write does not stop the later writes.
            dataOut = new DataOutputStream(outStream);
            try {
                dataOut.writeBoolean(officeAccepted);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeBoolean(fileCommanderAccepted);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeBoolean(ubReaderAccepted);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeBoolean(quickPdfAccepted);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeUTF(offerApp);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeUTF(pendingOfferApp);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeInt(adFreeDays);
            } catch (Exception ignore) {
            }
            try {
                dataOut.writeBoolean(translatorAccepted);
            } catch (Exception ignore) {
            }
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException ignore) {
                }
            }
            // Closing the DataOutputStream already closes the wrapped streams; these extra closes
            // cover the case where dataOut was never created.
            if (outStream != fileOutput && outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignore) {
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Reads the record laid out by writeState and returns false if any field fails; fields read
     * before a failure keep their new values, and later fields still get attempted.
     */
    private boolean readState(Context context, FileInputStream fileInput) {
        boolean success = true;
        InputStream inStream = fileInput;
        DataInputStream dataIn = null;
        try {
            // Decryption must match the mode writeState used; with the same key, a record written
            // while cipher was null will not read back here.
            if (cipher != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, cipherKey);
                    inStream = new CipherInputStream(inStream, cipher);
                } catch (Throwable ignore) {
                }
            }
            dataIn = new DataInputStream(inStream);
            try {
                officeAccepted = dataIn.readBoolean();
            } catch (Exception e) {
                success = false;
            }
            try {
                fileCommanderAccepted = dataIn.readBoolean();
            } catch (Exception e) {
                success = false;
            }
            try {
                ubReaderAccepted = dataIn.readBoolean();
            } catch (Exception e) {
                success = false;
            }
            try {
                quickPdfAccepted = dataIn.readBoolean();
            } catch (Exception e) {
                success = false;
            }
            try {
                // Goes through the setters with save false so the "null" sentinel is kept and
                // nothing is written back while loading.
                setOfferApp(dataIn.readUTF(), false, context);
            } catch (Exception e) {
                success = false;
            }
            try {
                setPendingOfferApp(dataIn.readUTF(), false, context);
            } catch (Exception e) {
                success = false;
            }
            try {
                adFreeDays = dataIn.readInt();
            } catch (Exception e) {
                success = false;
            }
            try {
                translatorAccepted = dataIn.readBoolean();
            } catch (Exception e) {
                // End of stream on this last field still counts as success, so a record that stops
                // after adFreeDays loads and translatorAccepted keeps its default false.
                success = e instanceof EOFException;
            }
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ignore) {
                }
            }
            if (inStream != fileInput && inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignore) {
                }
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException ignore) {
                }
            }
        }
        return success;
    }

    /**
     * Maps an offer key to its install check; any other key, including the "null" sentinel,
     * returns false.
     */
    public static boolean isOfferAppInstalled(Context context, String offerApp) {
        switch (offerApp) {
            case "office":
                return OfferManager.isOfficeInstalled(context);
            case "file_commander":
                return OfferManager.isFileManagerInstalled(context);
            case "ub_reader":
                return OfferManager.isUbReaderInstalled(context);
            case "quick_pdf_scanner":
                return OfferManager.isScannerInstalled(context);
            case "translator":
                return OfferManager.isTranslatorInstalled(context);
        }
        return false;
    }

    /**
     * Accepts the offer named by offerApp only once that app is installed and not yet accepted;
     * returns true only when a flag newly changed.
     */
    public static boolean acceptOffer(Context context) {
        OfferManager.initialize(context);
        // Reads offerApp, not pendingOfferApp, despite the local name; the setter called below
        // moves this value into pendingOfferApp and clears offerApp.
        String pendingOfferApp = OfferManager.getInstance().getOfferApp();
        boolean userInteracted;
        // An offer app that is not installed yet leaves all state untouched, so a later call can
        // still accept it.
        if (pendingOfferApp != null && OfferManager.isOfferAppInstalled(context, pendingOfferApp)) {
            switch (pendingOfferApp) {
                case "office":
                    if (!OfferManager.getInstance().isOfficeAccepted()) {
                        OfferManager.getInstance().setOfficeAccepted(true, true, context);
                        userInteracted = true;
                        AnalyticsLogger.logEvent(context, "Offer_Accepted_Office");
                    } else {
                        userInteracted = false;
                    }
                    break;
                case "file_commander":
                    if (!OfferManager.getInstance().isFileCommanderAccepted()) {
                        OfferManager.getInstance().setFileCommanderAccepted(true, true, context);
                        AnalyticsLogger.logEvent(context, "Offer_Accepted_File_Commander");
                        userInteracted = true;
                    } else {
                        userInteracted = false;
                    }
                    break;
                case "ub_reader":
                    if (!OfferManager.getInstance().isUbReaderAccepted()) {
                        OfferManager.getInstance().setUbReaderAccepted(true, true, context);
                        AnalyticsLogger.logEvent(context, "Offer_Accepted_UB_Reader");
                        userInteracted = true;
                    } else {
                        userInteracted = false;
                    }
                    break;
                case "quick_pdf_scanner":
                    if (!OfferManager.getInstance().isQuickPdfAccepted()) {
                        OfferManager.getInstance().setQuickPdfAccepted(true, true, context);
                        AnalyticsLogger.logEvent(context, "Offer_Accepted_Quick_PDF");
                        userInteracted = true;
                    } else {
                        userInteracted = false;
                    }
                    break;
                case "translator":
                    if (!OfferManager.getInstance().isTranslatorAccepted()) {
                        OfferManager.getInstance().setTranslatorAccepted(true, true, context);
                        AnalyticsLogger.logEvent(context, "Offer_Accepted_Translator");
                        userInteracted = true;
                    } else {
                        userInteracted = false;
                    }
                    break;
                default:
                    userInteracted = false;
                    break;
            }
        } else {
            userInteracted = false;

        }

        // Only a fresh acceptance resets the "accepted-app-uninstall-logged" preference.
        if (userInteracted) {
            OfferManager.clearUninstallLog(context);
        }
        return userInteracted;
    }

    public static boolean isFileManagerInstalled(Context context) {
        return DeviceUtils.isAppInstalled(context, "com.fenlerel.fileman")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.fileman.dcm")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.fileman.mobiron")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.fileman.sonychina")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    /**
     * Eligible when "file_commander" appears in the offer_apps string, Remote Config gives it a
     * positive day count, it was never accepted and no known package variant is installed.
     */
    public static boolean isFileCommanderOfferEligible(Context context, String configOffers) {
        // contains is a substring test, so any offer_apps value containing the key matches,
        // whatever the separators.
        boolean isConfigValid = configOffers.contains("file_commander") && FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc") > 0;
        return isConfigValid && !OfferManager.getInstance().isFileCommanderAccepted() && !OfferManager.isFileManagerInstalled(context);
    }

    public static boolean isOfficeInstalled(Context context) {
        return DeviceUtils.isAppInstalled(context, "com.fenlerel.office")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.editor.office_registered")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.editor.office_with_reg");
    }

    public static boolean isOfficeOfferEligible(Context context, String configOffers) {
        boolean isConfigValid = configOffers.contains("office") && FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office") > 0;
        return isConfigValid && !OfferManager.getInstance().isOfficeAccepted() && !OfferManager.isOfficeInstalled(context);
    }

    public static boolean isQuickPdfOfferEligible(Context context, String configOffers) {
        boolean isConfigValid = configOffers.contains("quick_pdf_scanner") && FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf") > 0;
        return isConfigValid && !OfferManager.getInstance().isQuickPdfAccepted() && !OfferManager.isScannerInstalled(context);
    }

    public static boolean isScannerInstalled(Context context) {
        return DeviceUtils.isAppInstalled(context, "com.fenlerel.mobiscanner")
                || DeviceUtils.isAppInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTranslatorInstalled(Context context) {
        return DeviceUtils.isAppInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean isTranslatorOfferEligible(Context context, String configOffers) {
        boolean isConfigValid = configOffers.contains("translator") && FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator") > 0;
        return isConfigValid && !OfferManager.getInstance().isTranslatorAccepted() && !OfferManager.isTranslatorInstalled(context);
    }

    public static boolean isUbReaderInstalled(Context context) {
        return DeviceUtils.isAppInstalled(context, "com.fenlerel.ubreader_west");
    }

    public static boolean isUbReaderOfferEligible(Context context, String configOffers) {
        boolean isConfigValid = configOffers.contains("ub_reader") && FirebaseRemoteConfig.getInstance().getLong("ad_free_days_ubr") > 0;
        return isConfigValid && !OfferManager.getInstance().isUbReaderAccepted() && !OfferManager.isUbReaderInstalled(context);
    }

    /**
     * Returns true while an accepted offer is still within its end day and its app is still
     * installed; when the app is gone before that day, logs the uninstall and returns false.
     */
    public static boolean handleOfferState(Context context) {
        OfferManager.initialize(context);
        String offerApp = OfferManager.getInstance().getPendingOfferApp();
        boolean expired = OfferManager.getInstance().hasOfferExpired();
        boolean installed = OfferManager.refreshOfferInstalled(context);

        // Example: adFreeDays 130 and current day 120 with the app removed logs the uninstall; at
        // day 131 the offer has expired and nothing is logged.
        if (offerApp != null && !expired && !installed) {
            AnalyticsLogger.logOfferUninstalled(context, offerApp);
        }
        return offerApp != null && !expired && installed;
    }

    /**
     * True only if ads are configured and at least one of the five apps is eligible; the || chain
     * stops at the first eligible app.
     */
    public static boolean shouldShowOffer(Context context) {
        OfferManager.initialize(context);
        boolean adsConfigured = AdManager.isAdsConfigured(context);
        String configOffers = FirebaseRemoteConfig.getInstance().getString("offer_apps");

        return adsConfigured && (OfferManager.isOfficeOfferEligible(context, configOffers) || OfferManager.isFileCommanderOfferEligible(context, configOffers) || OfferManager.isQuickPdfOfferEligible(context, configOffers) || OfferManager.isTranslatorOfferEligible(context, configOffers) || OfferManager.isUbReaderOfferEligible(context, configOffers));
    }

    /**
     * Sets dataDirName and builds the AES key and cipher; loadState calls it before any file
     * access.
     */
    private void initCipher(Context context) {
        dataDirName = "." + hashSha1(context.getPackageName());
        byte[] key = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, giving a 128-bit AES key whatever the length of the
            // source bytes; if MD5 throws, the raw bytes become the key instead.
            byte[] thedigest = messageDigest.digest(key);
            SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
            key = skc.getEncoded();
        } catch (Throwable ignore) {
        }
        cipherKey = new SecretKeySpec(key, "AES");
        try {
            // A missing algorithm leaves cipher null, and writeState and readState then use plain
            // streams.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
    }

    /**
     * With a null context nothing is loaded, and the fields keep their Java defaults: the offer
     * strings stay null rather than the "null" sentinel.
     */
    private void loadState(Context context) {
        if (context == null) {
            return;
        }

        initCipher(context);

        // When no stored copy reads back, all flags are reset and the defaults are saved at once,
        // so the next start finds a record.
        if (!loadStoredState(context)) {
            officeAccepted = false;
            fileCommanderAccepted = false;
            quickPdfAccepted = false;
            translatorAccepted = false;
            ubReaderAccepted = false;
            setOfferApp(null, false, context);
            setPendingOfferApp(null, false, context);
            adFreeDays = 0;
            saveState(context);
        }
    }

    /**
     * Builds <storageRoot>/<dataDirName>/.metaData, adding the separator only when the root lacks
     * one.
     */
    private File getMetaDataFile(Context context, String storageRoot) {
        if (!storageRoot.endsWith("/")) {
            storageRoot += "/";
        }
        return new File(storageRoot + dataDirName + "/.metaData");
    }

    /**
     * Tries the private file first, then each volume copy in the order StorageLocations returns
     * them, stopping at the first that reads back fully.
     */
    private boolean loadStoredState(Context context) {
        boolean success = false;
        FileInputStream fileInput;
        try {
            fileInput = context.openFileInput(STORAGE_ID);
            success = readState(context, fileInput);
        } catch (FileNotFoundException ignore) {
            ignore.printStackTrace();
        }
        // A failed private read may leave fields partly set; a later full read overwrites them
        // all.
        if (!success) {
            // fall back to the copies kept in the storage roots
            for (String storageRoot : StorageLocations.getStorageVolumes(context, false)) {
                File metaDataFile = getMetaDataFile(context, storageRoot);
                if (metaDataFile.exists()) {
                    try {
                        fileInput = new FileInputStream(metaDataFile);
                        success = readState(context, fileInput);
                    } catch (FileNotFoundException ignore) {
                    }
                    if (success) {
                        return success;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Failures are ignored for each target, so some copies may be stale while others hold the new
     * state.
     */
    private void saveState(Context context) {
        FileOutputStream fileOutput;
        try {
            fileOutput = context.openFileOutput(STORAGE_ID, Context.MODE_PRIVATE);
            writeState(fileOutput);
        } catch (FileNotFoundException ignore) {
        }
        // also keep a copy in every storage root
        for (String storageRoot : StorageLocations.getStorageVolumes(context, false)) {
            File metaDataFile = getMetaDataFile(context, storageRoot);
            File parentDir = metaDataFile.getParentFile();
            // mkdirs creates the hidden directory on first save; delete clears any older record
            // before it is written again.
            parentDir.mkdirs();
            metaDataFile.delete();
            try {
                fileOutput = new FileOutputStream(metaDataFile);
                writeState(fileOutput);
            } catch (FileNotFoundException ignore) {
            }
        }
    }

    /**
     * Recomputes and caches whether the accepted app is installed; no pending app counts as not
     * installed.
     */
    private static boolean refreshOfferInstalled(Context context) {
        String pendingOfferApp = OfferManager.getInstance().getPendingOfferApp();
        if (pendingOfferApp == null ||
                !OfferManager.isOfferAppInstalled(context, pendingOfferApp)) {
            offerInstalled = false;
        } else {
            offerInstalled = true;
        }
        return offerInstalled;
    }

    /**
     * Sets "accepted-app-uninstall-logged" back to false in the default shared preferences; apply
     * writes asynchronously.
     */
    private static void clearUninstallLog(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("accepted-app-uninstall-logged", false);
        editor.apply();
    }

    /**
     * Null becomes the "null" sentinel so writeUTF can store it; save true persists every field at
     * once, not just this one.
     */
    public void setPendingOfferApp(String offerApp, boolean save, Context context) {
        if (offerApp == null) {
            offerApp = "null";
        }
        this.pendingOfferApp = offerApp;
        if (save) {
            saveState(context);
        }
    }

    /**
     * resetOffer here only decides whether to save, like the save flag of the other setters.
     */
    public void setFileCommanderAccepted(boolean fileCommanderAccepted, boolean resetOffer, Context context) {
        this.fileCommanderAccepted = fileCommanderAccepted;
        if (fileCommanderAccepted) {
            setPendingOfferApp("file_commander", false, context);
            // End day = Remote Config days + current day; for example ad_free_days_fc 30 on day
            // 100 gives 130. The long is cast to int before adding.
            adFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc") + SerialManager.currentDay();
            // Clears offerApp once it moves into pendingOfferApp, so acceptOffer cannot accept the
            // same offer twice.
            setOfferApp(null, false, context);
        }
        // Setting false only clears the flag; pendingOfferApp, adFreeDays and offerApp stay as
        // they were.
        if (resetOffer) {
            saveState(context);
        }
    }

    /**
     * Turns the "null" sentinel back into Java null for callers.
     */
    public String getPendingOfferApp() {
        String result = this.pendingOfferApp;
        if ("null".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Uses the same "null" sentinel as setPendingOfferApp, read back by getOfferApp.
     */
    public void setOfferApp(String offerApp, boolean save, Context context) {
        if (offerApp == null) {
            offerApp = "null";
        }
        this.offerApp = offerApp;
        if (save) {
            saveState(context);
        }
    }

    /**
     * Same flow as setFileCommanderAccepted, with the "office" key and the ad_free_days_office
     * value.
     */
    public void setOfficeAccepted(boolean officeAccepted, boolean save, Context context) {
        this.officeAccepted = officeAccepted;
        if (officeAccepted) {
            setPendingOfferApp("office", false, context);
            adFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office") + SerialManager.currentDay();
            setOfferApp(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    public int getAdFreeDays() {
        return adFreeDays;
    }

    /**
     * Same flow as setFileCommanderAccepted, with the "quick_pdf_scanner" key and the
     * ad_free_days_qpdf value.
     */
    public void setQuickPdfAccepted(boolean quickPdfAccepted, boolean save, Context context) {
        this.quickPdfAccepted = quickPdfAccepted;
        if (quickPdfAccepted) {
            setPendingOfferApp("quick_pdf_scanner", false, context);
            adFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf") + SerialManager.currentDay();
            setOfferApp(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    public String getOfferApp() {
        String result = this.offerApp;
        if ("null".equals(offerApp)) {
            result = null;
        }
        return result;
    }

    /**
     * Same flow as setFileCommanderAccepted, with the "translator" key and the
     * ad_free_days_translator value.
     */
    public void setTranslatorAccepted(boolean translatorAccepted, boolean save, Context context) {
        this.translatorAccepted = translatorAccepted;
        if (translatorAccepted) {
            setPendingOfferApp("translator", false, context);
            adFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator") + SerialManager.currentDay();
            setOfferApp(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    /**
     * Same flow as setFileCommanderAccepted, with the "ub_reader" key and the ad_free_days_ubr
     * value.
     */
    public void setUbReaderAccepted(boolean ubReaderAccepted, boolean save, Context context) {
        this.ubReaderAccepted = ubReaderAccepted;
        if (ubReaderAccepted) {
            setPendingOfferApp("ub_reader", false, context);
            adFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_ubr") + SerialManager.currentDay();
            setOfferApp(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    /**
     * Strictly greater, so the end day itself still counts: with adFreeDays 130, day 130 is active
     * and day 131 has expired. No pending app is never expired.
     */
    public boolean hasOfferExpired() {
        int offerDays = getAdFreeDays();
        int installDays = SerialManager.currentDay();
        return getPendingOfferApp() != null && installDays > offerDays;
    }

    public boolean isOfficeAccepted() {
        return officeAccepted;
    }

    public boolean isFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean isQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean isTranslatorAccepted() {
        return translatorAccepted;
    }

    public boolean isUbReaderAccepted() {
        return ubReaderAccepted;
    }
}
