package jp.co.beltelio.xcp.plugin.repository;

import java.util.StringTokenizer;

/**
 * A dotted numeric version such as "1.0.0". Missing parts count as 0, so "1.2" equals "1.2.0".
 * A part that is not a number throws NumberFormatException.
 */
public class Version {

    private final String text;

    private final int[] parts;

    public Version(String text) {
        this.text = text.trim();
        StringTokenizer st = new StringTokenizer(this.text, ".");
        parts = new int[st.countTokens()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = Integer.parseInt(st.nextToken().trim());
        }
    }

    /**
     * Numeric order, part by part.
     *
     * @return negative, 0 or positive as this version is lower, equal or higher
     */
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public String toString() {
        return text;
    }
}
