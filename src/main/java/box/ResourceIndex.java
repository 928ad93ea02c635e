package box;

import java.io.IOException;
import java.util.Vector;

import engine.StringUtil;

final class ResourceIndex {
    private Vector names;
    private Vector values;

    public ResourceIndex(String file) {
        this.names = new Vector();
        this.values = new Vector();
        try {
            String s = StringUtil.readFile(file).toString();
            int j = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\u0001') {
                    names.addElement(s.substring(j, i));
                    j = i + 1;
                } else if (s.charAt(i) == '\u0002') {
                    values.addElement(s.substring(j, i));
                    j = i + 1;
                }
            }
        } catch (IOException e) {
        }
    }

    public final String getName(int n) {
        return (String) names.elementAt(n);
    }

    public final String getValue(int n) {
        return (String) values.elementAt(n);
    }

    public final int getCount() {
        return names.size();
    }
}
