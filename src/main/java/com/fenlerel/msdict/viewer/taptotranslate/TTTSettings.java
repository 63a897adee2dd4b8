/*
 * Holds the tap-to-translate settings for the process: an enabled flag, a target package and a
 * prompt type. init builds the single instance once, derives a storage folder name and an AES key,
 * then loads saved values or writes defaults. Values are written with DataOutputStream through a
 * CipherOutputStream to a private app file and to a hidden folder on each storage volume.
 * loadFromFiles uses the first volume copy that reads fully and otherwise falls back to the
 * private file. On disk the string "null" stands for a missing target package or prompt type, and
 * the getters turn it back into null.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.config.StorageLocations;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TTTSettings {
    /**
     * volatile, so a thread passing the unsynchronized null check in init sees a fully initialized
     * instance; getInstance returns null until init has run.
     */
    private static volatile TTTSettings instance = null;
    private Cipher cipher;
    private SecretKeySpec cipherKey;
    private String targetPackage;
    private String promptType;
    private boolean enabled;
    /**
     * Set by initKeys, so getSettingsFile builds valid paths only after init.
     */
    private String dataDirName;

    private TTTSettings() {
    }

    public static TTTSettings getInstance() {
        return instance;
    }

    /**
     * For a path "/storage/emulated/0" the result is "/storage/emulated/0/" + dataDirName +
     * "/.tttData"; a trailing slash is added only when missing.
     */
    private File getSettingsFile(Context context, String path) {
        if (!path.endsWith("/"))
            path = path + "/";
        return new File(path + dataDirName + "/" + ".tttData");
    }

    /**
     * SHA-1 gives 20 bytes, which URL-safe Base64 with padding encodes as 28 characters on one
     * line, free of '/' so the result can name a folder.
     */
    private String hashPackageName(String packageName) {
        MessageDigest mdSha1 = null;
        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        try {
            mdSha1.update(packageName.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] data = mdSha1.digest();
        return Base64.encodeToString(data, Base64.DEFAULT | Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Double-checked locking: the new object is published to instance only after initialize has
     * finished loading or writing defaults.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (TTTSettings.class) {
                if (instance == null) {
                    TTTSettings settings = new TTTSettings();
                    settings.initialize(context);
                    instance = settings;
                }
            }
        }
    }

    /**
     * Writes the enabled boolean, then the target package and then the prompt type as modified
     * UTF-8. The stream is encrypted when the cipher is available and plain otherwise. Each write
     * failure is swallowed separately, so a failed field can leave a shorter record.
     */
    private void writeSettings(FileOutputStream fileOutputStream) {
        CipherOutputStream co = null;
        DataOutputStream dataOut = null;
        OutputStream fos = fileOutputStream;
        try {
            if (cipher != null) {
                try {
                    cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
                    co = new CipherOutputStream(fileOutputStream, cipher);
                    fos = co;
                } catch (Throwable ex) {
                }
            }
            dataOut = new DataOutputStream(fos);
            try {
                dataOut.writeBoolean(enabled);
            } catch (Exception ex) {
            }
            try {
                dataOut.writeUTF(targetPackage != null ? targetPackage : "null");
            } catch (Exception ex) {
            }
            try {
                dataOut.writeUTF(promptType);
            } catch (Exception ex) {
            }
        } finally {
            // Closing the outer DataOutputStream also closes the cipher stream, which writes the
            // final padded block; the later closes cover streams left open when an earlier close
            // failed.
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                }
            }
            if (fos != fileOutputStream && fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the fields in the same order writeSettings writes them and returns true only if all
     * three were read. Fields read before a failure stay assigned: a record that holds only the
     * boolean sets enabled and returns false.
     */
    private boolean readSettings(Context context, FileInputStream fileInputStream) {
        CipherInputStream ci = null;
        DataInputStream dataIn = null;
        InputStream fis = fileInputStream;
        boolean isSuccess = false;
        try {
            if (cipher != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, cipherKey);
                    ci = new CipherInputStream(fileInputStream, cipher);
                    fis = ci;
                } catch (Throwable ex) {
                }
            }
            dataIn = new DataInputStream(fis);
            try {
                enabled = dataIn.readBoolean();
                isSuccess = true;
            } catch (Exception ex) {
            }
            try {
                // bSave is false so that reading never writes the values back.
                setTargetPackage(dataIn.readUTF(), false, context);
            } catch (Exception ex) {
                isSuccess = false;
            }
            try {
                setPromptType(dataIn.readUTF(), false, context);
            } catch (Exception ex) {
                isSuccess = false;
            }
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }
            if (fis != fileInputStream && fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return isSuccess;
    }

    /**
     * The key bytes are hashed with MD5 into a 16-byte AES key; if hashing fails the raw bytes are
     * used. If no AES cipher can be created, cipher stays null and the settings are read and
     * written unencrypted.
     */
    private void initKeys(Context context) {
        // Settings are kept in a hidden folder named after the hashed package prefix
        dataDirName = "." + hashPackageName(context.getString(R.string.app_package_prefix));
        byte[] aesKey = "SETTINGS_KEY_PLACEHOLDER".getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] cipherdKey = digest.digest(aesKey);
            SecretKeySpec cipherKeySpec = new SecretKeySpec(cipherdKey, "AES");
            aesKey = cipherKeySpec.getEncoded();
        } catch (Throwable ex) {
        }
        cipherKey = new SecretKeySpec(aesKey, "AES");
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
        }
    }

    private void initialize(Context context) {
        if (context == null)
            return;
        initKeys(context);
        //Load settings from one of the storage locations.
        if (loadFromFiles(context)) {
            //Check whether the target package still has a receiver, otherwise use the current package name
            //(an audio app that has no target keeps none, as below).
            String targetPackage = getTargetPackage();
            // Loaded settings keep their target only if some receiver returned by
            // TTTReceiver.getReceivers belongs to that package.
            boolean bTargetExist = false;
            List<ResolveInfo> receivers = TTTReceiver.getReceivers(context);
            for (ResolveInfo resolveInfo : receivers) {
                if (resolveInfo == null)
                    continue;
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equals(targetPackage)) {
                    bTargetExist = true;
                    break;
                }
            }
            // Otherwise the target becomes this package and is saved at once, unless the stored
            // target is already null and the audio-app check is true.
            if (!bTargetExist && (targetPackage != null || !MSDictApp.isCollinsAudioApp(context)))
                setTargetPackage(context.getPackageName(), true, context);
            return;
        }

        //No settings files found - write default.
        String[] promptTypes = context.getResources().getStringArray(R.array.ttt_type_entry_values);

        // Defaults: enabled, the first entry of ttt_type_entry_values, and this package as target
        // unless the audio-app check is true; these are then written to every location.
        enabled = true;
        if (!MSDictApp.isCollinsAudioApp(context)) {
            setTargetPackage(context.getPackageName(), false, context);
        }
        setPromptType(promptTypes[0], false, context);
        saveAll(context);
    }


    /**
     * Writes the private ".msTTTData" file first, then a copy on each storage volume, creating the
     * hidden folder if needed; a location that cannot be opened is skipped silently.
     */
    private void saveAll(Context context) {

        try {
            writeSettings(context.openFileOutput(".msTTTData", Context.MODE_PRIVATE));
        } catch (FileNotFoundException e) {
        }

        List<String> allDirs = StorageLocations.getStorageVolumes(context, false);
        for (String path : allDirs) {
            File settingsFile = getSettingsFile(context, path);
            settingsFile.getParentFile().mkdirs();
            settingsFile.delete();
            try {
                writeSettings(new FileOutputStream(settingsFile));
            } catch (FileNotFoundException e) {
            }
        }
    }

    public void setTargetPackage(String targetPackage, boolean bSave, Context context) {
        // null is stored as "null" so writeUTF always gets a string.
        this.targetPackage = targetPackage != null ? targetPackage : "null";
        if (bSave) {
            saveAll(context);
        }
    }

    public void setEnabled(boolean enabled, boolean bSave, Context context) {
        this.enabled = enabled;
        if (bSave) {
            saveAll(context);
        }
    }

    public String getTargetPackage() {
        String targetPackage = this.targetPackage;
        if ("null".equals(targetPackage)) {
            targetPackage = null;
        }
        return targetPackage;
    }

    public void setPromptType(String promptType, boolean bSave, Context context) {
        this.promptType = promptType != null ? promptType : "null";
        if (bSave) {
            saveAll(context);
        }
    }

    /**
     * Tries the volume copies in the order StorageLocations returns them and stops at the first
     * that reads fully; the private file is read only when none did.
     */
    public boolean loadFromFiles(Context context) {
        boolean bResult = false;
        List<String> allDirs = StorageLocations.getStorageVolumes(context, false);
        for (String path : allDirs) {
            File settingsFile = getSettingsFile(context, path);
            if (settingsFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(settingsFile);
                    bResult = readSettings(context, fis);
                } catch (FileNotFoundException e) {
                }
            }
            if (bResult)
                break;
        }
        if (!bResult) {
            try {
                bResult = readSettings(context, context.openFileInput(".msTTTData"));
            } catch (FileNotFoundException e) {
            }
        }
        return bResult;
    }

    public String getPromptType() {
        String promptType = this.promptType;
        if ("null".equals(promptType)) {
            promptType = null;
        }
        return promptType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
