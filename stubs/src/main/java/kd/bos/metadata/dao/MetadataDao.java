// Stand-in for the host platform: keeps form and entity metadata in memory. At start it reads every
// metadata/*.json on the class path (the project's forms and entities, and the host's own); one file is one
// form with its entity: {"id", "number", "name", "modelType", "appId", "parentId", "pkType", "fields": [..],
// "plugins": [..], "listPlugins": [..], "operations": [..], "controls": [..], "items": [..]}.
// A metadata with a parent id inherits the parent's fields, plug-ins, operations, controls and items.
package kd.bos.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    private static final Map<String, JSONObject> BY_ID = new LinkedHashMap<>();
    private static final String[] INHERITED = {"fields", "plugins", "listPlugins", "operations", "controls", "items"};

    static {
        List<JSONObject> pending = new ArrayList<>();
        for (String text : readResources("metadata/")) {
            pending.add(JSON.parseObject(text));
        }
        // Parents are registered before the metadata that inherit from them.
        while (!pending.isEmpty()) {
            int before = pending.size();
            pending.removeIf(meta -> {
                String parentId = meta.getString("parentId");
                if (parentId == null || BY_ID.containsKey(parentId)) {
                    register(meta);
                    return true;
                }
                return false;
            });
            if (pending.size() == before) {
                throw new IllegalStateException("Metadata with a missing parent: " + pending);
            }
        }
    }

    public static String getNumberById(String id) {
        JSONObject meta = id == null ? null : BY_ID.get(id);
        return meta == null ? null : meta.getString("number");
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        JSONObject meta = getMetadataByNumber(number);
        return meta == null ? null : meta.getString("id");
    }

    public static synchronized Map<String, Object> delFormMetadata(String id) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", BY_ID.remove(id) != null);
        EntityMetadataCache.clear();
        return result;
    }

    /** The metadata of this number with what it inherits, or null. */
    public static synchronized JSONObject getMetadataByNumber(String number) {
        for (JSONObject meta : BY_ID.values()) {
            if (meta.getString("number").equals(number)) {
                return meta;
            }
        }
        return null;
    }

    public static synchronized JSONObject getMetadataById(String id) {
        return BY_ID.get(id);
    }

    /** A designer view of a copy of the metadata of this id: a FormMetadata (Form) or an EntityMetadata (Entity). */
    public static synchronized kd.bos.metadata.AbstractMetadata readMeta(String id, MetaCategory category) {
        JSONObject meta = BY_ID.get(id);
        if (meta == null) {
            throw new kd.bos.exception.KDBizException("No metadata of id " + id);
        }
        JSONObject copy = kd.bos.metadata.AbstractMetadata.copyOf(meta);
        return category == MetaCategory.Entity ? new kd.bos.metadata.entity.EntityMetadata(copy)
                : new kd.bos.metadata.form.FormMetadata(copy);
    }

    /** Adds or replaces a metadata; the id defaults to the number. What the parent holds is inherited. */
    public static synchronized void register(JSONObject meta) {
        if (meta.getString("id") == null) {
            meta.put("id", meta.getString("number"));
        }
        JSONObject parent = meta.getString("parentId") == null ? null : BY_ID.get(meta.getString("parentId"));
        // A metadata registered once already holds what it inherits (the designer saves whole copies).
        if (parent != null && !meta.getBooleanValue("inherited")) {
            for (String key : INHERITED) {
                meta.put(key, inherit(parent.getJSONArray(key), meta.getJSONArray(key)));
            }
            for (String key : parent.keySet()) {
                if (!meta.containsKey(key)) {
                    meta.put(key, parent.get(key));
                }
            }
        }
        meta.put("inherited", true);
        BY_ID.put(meta.getString("id"), meta);
        EntityMetadataCache.clear();
    }

    /** The parent's elements, each replaced by the child's element of the same key, then the child's new ones. */
    private static JSONArray inherit(JSONArray parentItems, JSONArray ownItems) {
        JSONArray result = new JSONArray();
        List<Object> own = ownItems == null ? Collections.emptyList() : new ArrayList<>(ownItems);
        if (parentItems != null) {
            for (Object item : parentItems) {
                Object replaced = own.stream().filter(o -> sameKey(o, item)).findFirst().orElse(null);
                if (replaced != null) {
                    own.remove(replaced);
                    result.add(replaced);
                } else {
                    result.add(JSON.parse(JSON.toJSONString(item)));
                }
            }
        }
        result.addAll(own);
        return result;
    }

    private static boolean sameKey(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            Object keyA = ((JSONObject) a).containsKey("key") ? ((JSONObject) a).get("key") : ((JSONObject) a).get("id");
            Object keyB = ((JSONObject) b).containsKey("key") ? ((JSONObject) b).get("key") : ((JSONObject) b).get("id");
            return keyA != null && keyA.equals(keyB);
        }
        return a != null && a.equals(b);
    }

    /** The text of every .json resource directly under the folder, in all class path roots. */
    public static List<String> readResources(String folder) {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> roots = MetadataDao.class.getClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                    if (files != null) {
                        java.util.Arrays.sort(files);
                        for (File file : files) {
                            texts.add(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith(folder) && entry.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                texts.add(IOUtils.toString(in, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }
}
