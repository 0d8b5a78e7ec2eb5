package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isBlank(CharSequence s) {
        if (s == null || s.length() == 0) return true;

        int length = s.length();
        int start = 0;

        while ((start < length) && (s.charAt(start) <= ' ')) {
            ++start;
        }

        // Trims from the end only while start < length, so for an all-whitespace string the loop
        // stops at length == start.
        while ((start < length) && (s.charAt(length - 1) <= ' ')) {
            --length;
        }

        return length - start == 0;
    }

    public static String formatDate(Date date) {
        return DateUtils.Formatter.format(date);
    }

    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            // The message gets " == null" appended, so "name" gives "name == null".
            throw new NullPointerException(message + " == null");
        }
        return object;
    }

    public static String requireNonEmpty(String s, String message) {
        // Blank strings also throw NullPointerException, not IllegalArgumentException.
        if (isBlank(s)) {
            throw new NullPointerException(message + " cannot be null or empty");
        }
        return s;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmptyMap(Map map) {
        return map == null || map.size() == 0;
    }

    /**
     * readLine drops line breaks, so "a\nb" comes back as "ab". The stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public static String readAll(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        // Every name gets the same fixed prefix and is opened with MODE_PRIVATE.
        return context.getSharedPreferences("gainsight-px-android-" + name, Context.MODE_PRIVATE);
    }

    /**
     * Converts a value to a type JSONObject accepts. null becomes JSONObject.NULL, arrays and maps
     * recurse, boxed primitives and strings pass through, and anything else becomes its
     * toString(). Any exception during conversion yields JSONObject.NULL.
     */
    public static Object toJsonValue(Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        if (object.equals(JSONObject.NULL)) {
            return object;
        }
        try {
            if (object instanceof Collection) {
                // Collections go straight to JSONArray's constructor, so unlike array elements
                // they are not passed through toJsonValue.
                return new JSONArray((Collection) object);
            } else if (object.getClass().isArray()) {
                final int length = Array.getLength(object);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < length; ++i) {
                    jsonArray.put(toJsonValue(Array.get(object, i)));
                }
                return jsonArray;
            } else if (object instanceof Map) {
                // noinspection unchecked
                return toJson((Map<String, ?>) object);
            } else if (object instanceof Boolean
                    || object instanceof Byte
                    || object instanceof Character
                    || object instanceof Double
                    || object instanceof Float
                    || object instanceof Integer
                    || object instanceof Long
                    || object instanceof Short
                    || object instanceof String) {
                return object;
            } else {
                return object.toString();
            }
        } catch (Exception e) {
            return JSONObject.NULL;
        }
    }

    /**
     * Entries that put rejects are skipped silently, so the result can have fewer entries than
     * map.
     */
    public static JSONObject toJson(Map<String, ?> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Object value = toJsonValue(e.getValue());
            try {
                jsonObject.put(e.getKey(), value);
            } catch (JSONException ignore) {
            }
        }
        return jsonObject;
    }


    /**
     * Returns null when the file is missing or cannot be read. Line breaks are dropped, as in
     * readAll.
     */
    public static String readFile(File file) {
        InputStreamReader is = null;
        BufferedReader bufReader = null;

        try {
            is = new InputStreamReader(new FileInputStream(file));
            bufReader = new BufferedReader(is);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Closing the reader also closes the wrapped stream. The second close covers the
                // case where the BufferedReader was never created.
                if(bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                /*ignore*/
            }

            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {
                /*ignore*/
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
            /* ignore */
        }
    }

    /**
     * Returns false after an IOException, when the file may hold only part of the data.
     * inputStream is left open for the caller.
     */
    public static boolean copyToFile(InputStream inputStream, File file) {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                closeQuietly(output);
            }
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * Keeps orig's keys in orig's order. Null values in orig are filled from supports, nested maps
     * merge recursively (over a non-map in supports they stay as they are), and keys found only in
     * supports are dropped. For example, orig {a:null, b:1} with supports {a:2, c:3} gives
     * {a:2, b:1}. When either map is null, the other is returned as is.
     */
    public static Map<String, Object> merge(Map<String, Object> orig, Map<String, Object> supports) {
        if(orig == null) {
            return supports;
        } else if (supports == null) {
            return orig;
        }

        Map<String, Object> merged = new LinkedHashMap<>();
        for (Map.Entry<String, Object> origin : orig.entrySet()) {
            Object value = origin.getValue();
            String key = origin.getKey();
            if (value == null) {
                value = supports.get(key);
            }
            if(value instanceof Map) {
                value = merge((Map<String, Object>) value, supports.get(key) instanceof Map ? (Map<String,Object>) supports.get(key) : null);
            }
            merged.put(key, value);
        }

        return merged;
    }

    /**
     * An IOException is printed and returns false; it stops extraction, and files already written
     * stay in place.
     */
    public static boolean unzip(String zipFile, String location) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze = null;
            File file = new File(location);
            file.mkdir();

            while ((ze = zin.getNextEntry()) != null) {

                // Skips directory entries and any path containing "MACOSX/".
                if (ze.getName().contains("MACOSX/") || ze.isDirectory()) {
                    zin.closeEntry();
                    continue;
                }
                // only the entry's file name is kept, so the archive's folders are flattened
                String[] paths = ze.getName().split("/");

                // Files with the same name in different folders overwrite each other, and the last
                // one wins.
                File unzipFile = new File(file, paths[paths.length-1]);

                FileOutputStream fout = new FileOutputStream(unzipFile);
                //Lets use a buffered stream for faster io
                try (BufferedOutputStream bufferOut = new BufferedOutputStream(fout, 2048)) {

                    byte[] buffer = new byte[2048];
                    //This next section is what is going to do our reading / writing
                    int bytesRead; //We at least need to store how much was read
                    while ((bytesRead = zin.read(buffer, 0, 2048)) != -1) { //We can now use our buffer for reading the stream, and make sure its not -1 (end of stream)
                        //"write" the current buffer to the out stream
                        bufferOut.write(buffer, 0, bytesRead);
                    }
                    bufferOut.flush(); //Don't forget to flush
                }

                zin.closeEntry();
            }
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Passes when either the calling process or this app holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
