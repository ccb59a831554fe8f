package jp.co.beltelio.xcp.accounting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps each Feature to an upper limit. Values of 0 or more are counts, UNLIMITED is -1, and
 * NONUSABLE is Integer.MIN_VALUE.
 */
public class UpperLimitCollection {

    /**
     * デフォルトコンストラクタ (引数なし) <br>
     * すべての機能に {@link #UNLIMITED UNLIMITED} (無制限) が設定された UpperLimitCollection を生成する
     *
     */
    public UpperLimitCollection() {
        this(UNLIMITED);
    }

    /**
     * 機能に対するデフォルト制限枚数、「無制限」または「未提供」を設定して UpperLimitCollection を生成する
     *
     * @param defaultLimitImpression この値をすべての機能に対する制限枚数とする <br>
     *                               {@link UpperLimitCollection#UNLIMITED UNLIMITED} が指定された場合、この機能は無制限となる <br>
     *                               {@link UpperLimitCollection#NONUSABLE NONUSABLE} が指定された場合、この機能は利用不可能となる
     */
    public UpperLimitCollection(int defaultLimitImpression) {
        // Every Feature gets an entry. A null or foreign Feature later fails with
        // NullPointerException on unboxing.
        this.information = new HashMap(Feature.values().length);

        Iterator iterator;
        for (iterator = java.util.Arrays.asList(Feature.values()).iterator(); iterator.hasNext();) {
            information.put((Feature) iterator.next(), defaultLimitImpression);
        }
    }

    /**
     * 機能の枚数制限値を設定する
     *
     * @param feature         指定した枚数が適用される機能
     * @param limitImpression 設定する枚数 <br>
     *                        UNLIMITED または {@link #NONUSABLE NONUSABLE} が指定された場合、該当する機能はそれぞれ無制限・利用不可能となる
     * @return 直前に設定されていたその機能の枚数
     */
    public int setUpperLimit(Feature feature, int limitImpression) {
        // No range check is made. Any negative value other than the two markers is stored as is.
        return putValue(feature, limitImpression);
    }

    /**
     * 機能の制限枚数を取得する
     *
     * @param feature 枚数を取得したい機能
     * @return 指定した機能の制限枚数 <br>
     *         返された値が 0 以上の場合はその枚数、UNLIMITED の場合は無制限、NONUSABLE の場合は利用不可能を意味する
     */
    public int getUpperLimit(Feature feature) {
        return ((Integer) information.get(feature)).intValue();
    }

    /**
     * 指定した機能が制限付きかどうかを返す
     *
     * @param feature 検査したい機能
     * @return 機能に制限が設定されていれば「<code>true</code>」
     */
    public boolean isLimited(Feature feature) {
        // Only UNLIMITED returns false. NONUSABLE counts as limited.
        return !(getValue(feature) == UNLIMITED);
    }

    /**
     * 指定した機能が利用可能かどうかを返す
     *
     * @param feature 検査したい機能
     * @return 機能が利用可能なら「<code>true</code>」
     */
    public boolean isUsable(Feature feature) {
        // Every value except NONUSABLE reports usable, including 0 and UNLIMITED.
        return !(getValue(feature) == NONUSABLE);
    }

    /**
     * イテレータを取得する（このクラスが保持してる機能とその機能の制限枚数を列挙する）
     *
     * @return このクラスが保持してる機能とその機能の制限枚数を列挙するためのイテレータ
     */
    public Iterator iterator() {
        return information.entrySet().iterator();
    }

    private int putValue(Feature feature, int value) {
        // Returns the previous limit, which always exists for a known Feature.
        return ((Integer) information.put(feature, value)).intValue();
    }

    private int getValue(Feature feature) {
        return ((Integer) information.get(feature)).intValue();
    }

    /**
     * 無制限を表す制限枚数値 <br>
     * {@link UpperLimitCollection#getUpperLimit(Feature feature) UpperLimitCollection.getUpperLimit} <br>
     * {@link UpperLimitCollection#setUpperLimit(Feature feature, int limitimpression) UpperLimitCollection.setUpperLimit} <br>
     * {@link UpperLimitCollection#iterator() UpperLimitCollection.iterator} <br>
     * で取得・設定される機能の枚数がこの値の場合、その機能は無制限を意味する <br>
     * <code>UNLIMITED</code> の値は <code>-1</code> なのでこの値を直接数値として扱わないようにすること
     */
    public static final int UNLIMITED = -1;
    /**
     * 利用不可能を表す制限枚数値 <br>
     * {@link UpperLimitCollection#getUpperLimit(Feature feature) UpperLimitCollection.getUpperLimit} <br>
     * {@link UpperLimitCollection#setUpperLimit(Feature feature, int limitimpression) UpperLimitCollection.setUpperLimit} <br>
     * {@link UpperLimitCollection#iterator() UpperLimitCollection.iterator} <br>
     * で取得・設定される機能の枚数がこの値の場合、その機能は利用不可能を意味する <br>
     * <code>NONUSABLE</code> の値は <code>Integer.MIN_VALUE</code> なのでこの値を直接数値として扱わないようにすること
     */
    public static final int NONUSABLE = 0x80000000;

    private Map information;
}
