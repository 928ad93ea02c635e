package box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import engine.StringUtil;

final class ContentNavigator {
    private static int depth = 0;
    private static int savedDepth = 0;
    private static int[] indices = new int[9];
    private static int[] savedIndices;

    public static Message entry;
    public static Profile asset;
    public static byte[] imageData;
    public static boolean compact;
    public static boolean atRoot;
    public static boolean busy;
    public static ResourceIndex resourceIndex;
    public static Vector root;
    public static Vector cacheIds;
    public static Vector cacheRecordIds;
    public static Vector current;
    public static Vector savedCurrent;
    public static boolean pendingText;
    public static boolean pendingEntry;
    public static boolean pendingAsset;
    public static boolean compressed;

    public static int counter;
    public static boolean position;
    public static int errorCode;

    public static boolean nested;
    public static boolean pushed;
    public static boolean auxFlag;
    public static boolean extraFlag;
    public static boolean firstRun;

    static {
        indices[depth] = defaultIndex();
    }

    public static void reset() {
        nested = false;
        pushed = false;
        pendingEntry = false;
        pendingAsset = false;
        pendingText = false;
        indices = new int[9];
        depth = 0;
        indices[depth] = defaultIndex();
    }

    public static void push() {
        savedIndices = indices;
        savedDepth = depth;
        savedCurrent = current;
        pendingText = false;
        reset();
    }

    public static void pop() {
        nested = true;
        pushed = false;
        indices = savedIndices;
        depth = savedDepth;
        current = savedCurrent;
        pendingEntry = false;
        pendingAsset = false;
        pendingText = false;
        savedIndices = null;
        savedDepth = 0;
        savedCurrent = null;
    }

    public static void loadMainList() {
        resourceIndex = new ResourceIndex("/data/main.lst");
    }

    public static final boolean isAtRoot() {
        if (depth == 0) return true;
        return false;
    }

    public static int defaultIndex() {
        return 0;
    }

    public static final int currentIndex() {
        return indices[depth];
    }

    public static final void setIndex(int index) {
        indices[depth] = index;
    }

    public static String getTitle() {
        return (String) current.elementAt(0);
    }

    public static String getCurrentName() {
        return (String) current.elementAt(currentIndex() + 2);
    }

    public static Message getCurrentEntry() {
        return (Message) current.elementAt(currentIndex() + 2);
    }

    public static Profile getCurrentAsset() {
        return (Profile) current.elementAt(currentIndex() + 2);
    }

    public static int countItems() {
        return current.size() - 2;
    }

    public static void goBack() {
        setIndex(0);
        if ((current.elementAt(2) instanceof String) && !pendingText) {
            pendingText = true;
            return;
        }
        if ((current.elementAt(2) instanceof Message) && !pendingEntry) {
            pendingEntry = true;
            return;
        }
        if ((current.elementAt(2) instanceof Profile) && !pendingAsset) {
            pendingAsset = true;
            return;
        }
        depth--;
        if (!isAtRoot()) {
            // element 1 of every nested list is its parent list
            current = (Vector) current.elementAt(1);
        } else if (atRoot) {
            current = root;
        }
        if (pendingText) {
            pendingText = false;
            return;
        }
        if (pendingEntry) {
            pendingEntry = false;
            return;
        }
        if (pendingAsset) {
            compressed = false;
            pendingAsset = false;
        }
    }

    public static byte goForward() {
        if (pendingText) {
            pendingText = false;
            return 1;
        }
        if (pendingEntry) {
            pendingEntry = false;
            return 2;
        }
        if (pendingAsset) {
            pendingAsset = false;
            return 3;
        }
        if (isAtRoot() && !atRoot) {
            current = root;
        } else if (compact) {
            current = ((Vector) current.elementAt(currentIndex() + 1));
        } else {
            current = ((Vector) current.elementAt(currentIndex() + 2));
        }
        depth++;
        if (current.elementAt(2) instanceof String) {
            pendingText = true;
        } else if (current.elementAt(2) instanceof Message) {
            pendingEntry = true;
        } else if (current.elementAt(2) instanceof Profile) {
            compressed = true;
            pendingAsset = true;
        }
        return 0;
    }

    public static byte[] downloadData(String url, int length, int id) {
        byte[] data = null;
        DataInputStream is = null;
        HttpConnection connection = null;
        try {
            if ((connection = (HttpConnection) Connector.open(url)).getResponseCode() == HttpConnection.HTTP_OK) {
                is = connection.openDataInputStream();
                data = new byte[length];
                Session.progress.setSteps(length / 1024 + 1 + 2, 1);
                Session.progress.reset();
                for (int pos = 0; pos < length; pos++) {
                    if (errorCode == 0) {
                        if ((pos % 1024) == 0) Session.progress.advance();
                        data[pos] = is.readByte();
                    }
                }
                if (errorCode == 0) {
                    if (is != null) is.close();
                    if (connection != null) connection.close();
                    Session.progress.advance();
                    // only one downloaded item is kept in the record store
                    if (cacheIds.size() == 1) {
                        cacheIds.removeElementAt(0);
                        RmsStore.deleteRecord((Integer) cacheRecordIds.elementAt(0));
                        cacheRecordIds.removeElementAt(0);
                    }
                    int slot;
                    if (compressed) {
                        slot = RmsStore.saveRecord(data, asset.id);
                    } else {
                        slot = RmsStore.saveRecordWithSize(data, id, length);
                    }
                    if (slot > -1) {
                        cacheIds.addElement(new Integer(id));
                        cacheRecordIds.addElement(new Integer(slot));
                    }
                } else {
                    Session.instance.showError(errorCode);
                    if (is != null) is.close();
                    if (connection != null) connection.close();
                    data = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        } finally {
            try {
                if (is != null) is.close();
                if (connection != null) connection.close();
            } catch (IOException ioe) {
            }
        }
        return data;
    }

    public static boolean loadEntry(Message message, boolean load) {
        boolean found = false;
        if (message.bundled) {
            if (load) {
                try {
                    imageData = new byte[message.length];
                    InputStream is = null;
                    if (message.id <= 9) {
                        is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/0").append(message.id).append("_").append(2).append(".png").toString());
                    } else {
                        is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(message.id).append("_").append(2).append(".png").toString());
                    }
                    new DataInputStream(is).readFully(imageData);
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            found = true;
        } else {
            int count = cacheIds.size();
            for (int i = 0; i < count; i++) {
                if (message.id == ((Integer) cacheIds.elementAt(i)).intValue()) {
                    if (load) {
                        imageData = RmsStore.loadRecord((Integer) cacheRecordIds.elementAt(i));
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    public static boolean loadAsset(Profile profile, boolean load) {
        int i = 0;
        int count = cacheIds.size();
        while (i < count) {
            if (profile.id == ((Integer) cacheIds.elementAt(i)).intValue()) {
                if (load) {
                    byte[] data = null;
                    if ((data = RmsStore.readRecordData(((Integer) cacheRecordIds.elementAt(i)).intValue())) == null) return false;
                    imageData = data;
                }
                return true;
            }
            i++;
        }
        if (profile.kind == 2) {
            if (load) {
                try {
                    imageData = new byte[profile.size];
                    InputStream is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/data/").append(profile.id).toString());
                    new DataInputStream(is).readFully(imageData, 0, profile.size);
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    public static final boolean isFirstRun() {
        boolean isFirstRun = false;
        try {
            RecordStore recordstore;
            isFirstRun = ((recordstore = RecordStore.openRecordStore("AccessToHttp", true)).getNumRecords() < 1);
            recordstore.closeRecordStore();
            if (!isFirstRun) RecordStore.deleteRecordStore("AccessToHttp");
        } catch (Throwable t) {
        }
        return isFirstRun;
    }

    public static final void markFirstRun() {
        try {
            RecordStore recordstore;
            (recordstore = RecordStore.openRecordStore("AccessToHttp", true)).addRecord(new byte[1], 0, 1);
            recordstore.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    // Builds the menu tree from a file whose items are terminated by control characters.
    public static void loadTree(String path, String title) {
        String text = "";
        root = null;
        Message message = null;
        Profile profile = null;
        System.gc();
        root = new Vector();
        root.addElement(title);
        root.addElement(null);
        try {
            text = StringUtil.readFile(path).toString();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        int pos = 0;
        int level = 0;
        int start = 0;
        int length = text.length();
        // set after a leaf item: the next list marker is followed by its level digit
        boolean explicitLevel = false;
        while (pos < length) {
            if (text.charAt(pos) == '\u0001') {
                pos++;
                if (explicitLevel) {
                    explicitLevel = false;
                    level = Integer.parseInt(text.substring(pos, pos + 1));
                } else {
                    level++;
                }
                Vector vector = null;
                if (level > 1) {
                    vector = (Vector) root.elementAt(root.size() - 1);
                    for (int i = 0; i < level - 2; i++) {
                        vector = (Vector) vector.elementAt((vector.size() - 1));
                    }
                } else vector = root;
                Vector node = new Vector();
                node.addElement(text.substring(start, pos - 1));
                node.addElement(vector);
                vector.addElement(node);
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0002') {
                explicitLevel = true;
                Vector vector = null;
                if (level + 1 > 1) {
                    vector = (Vector) root.elementAt(root.size() - 1);
                    for (int i = 0; i < level - 1; i++) {
                        vector = (Vector) vector.elementAt((vector.size() - 1));
                    }
                } else {
                    vector = root;
                }
                vector.addElement(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0003') {
                message = new Message();
                message.name = text.substring(start, pos);
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0004') {
                message.id = Integer.parseInt(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0005') {
                message.bundled = Integer.parseInt(text.substring(start, pos)) != 0;
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0006') {
                message.text = text.substring(start, pos);
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0007') {
                explicitLevel = true;
                Vector vector = null;
                if (level + 1 > 1) {
                    vector = (Vector) root.elementAt(root.size() - 1);
                    for (int i = 0; i < level - 1; i++) {
                        vector = (Vector) vector.elementAt((vector.size() - 1));
                    }
                } else vector = root;
                message.length = Integer.parseInt(text.substring(start, pos));
                vector.addElement(message);
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\b') {
                profile = new Profile();
                profile.name = text.substring(start, pos);
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u000b') {
                profile.id = Integer.parseInt(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0011') {
                profile.kind = Byte.parseByte(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u000e') {
                profile.size = Integer.parseInt(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u000f') {
                profile.depth = Integer.parseInt(text.substring(start, pos));
                pos++;
                start = pos;
            } else if (text.charAt(pos) == '\u0010') {
                explicitLevel = true;
                Vector vector = null;
                if (level + 1 > 1) {
                    vector = (Vector) root.elementAt(root.size() - 1);
                    for (int i = 0; i < level - 1; i++) {
                        vector = (Vector) vector.elementAt((vector.size() - 1));
                    }
                } else {
                    vector = root;
                }
                profile.value = text.substring(start, pos);
                vector.addElement(profile);
                pos++;
                start = pos;
            } else {
                pos++;
            }
        }
    }
}
