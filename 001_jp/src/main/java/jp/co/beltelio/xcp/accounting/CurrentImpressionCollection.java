package jp.co.beltelio.xcp.accounting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps each Feature to a count. Values of 0 or more are impressions, UNCOUNTABLE (-1) means not
 * countable, and UNKNOWN (-2) means availability is unknown.
 */
public class CurrentImpressionCollection {
    /**
     * コンストラクタ
     *
     * @param initialImpression 利用可否フラグの初期値を指定する <br>
     *                          UNKNOWNが指定された場合は利用可否不明、UNCOUNTABLEが指定された場合は計数不能、0以上の値を指定すれば計数可能な機能とする <br>
     *                          UNKNOWN について詳しくは {@link #getCurrentImpression(Feature feature) getCurrentImpression} を参照のこと
     */
    public CurrentImpressionCollection(int initialImpression) {
        Iterator iterator;

        // Every Feature gets an entry here. A Feature outside Feature.values(), or null, finds no
        // entry, and the getters then throw NullPointerException when unboxing.
        collection = new HashMap(Feature.values().length);
        for (iterator = java.util.Arrays.asList(Feature.values()).iterator(); iterator.hasNext();) {
            collection.put((Feature) iterator.next(), initialImpression);
        }
    }

    /**
     * 現在の機能枚数を設定する
     *
     * @param feature           指定した枚数が適用される機能
     * @param currentImpression 設定する枚数 <br>
     *                          {@link #UNCOUNTABLE UNCOUNTABLE} が指定された場合、該当する機能は計数不能となる <br>
     *                          {@link #UNKNOWN UNKNOWN} が指定された場合、該当する機能は利用不可能となる
     * @return 直前に設定されていたその機能の枚数 <br> 設定前の枚数が {@link #UNKNOWN UNKNOWN} だった場合、<code>UNKNOWN</code>が返される
     * @throws NullPointerException featureがnullの場合
     */
    public int setCurrentImpression(Feature feature, int currentImpression) {
        return setValue(feature, currentImpression);
    }

    /**
     * デフォルトコンストラクタ (引数なし) <br>
     * すべての機能に {@link #UNCOUNTABLE UNCOUNTABLE} (計数不能) が設定された CurrentImpressionCollection を生成する
     *
     */
    public CurrentImpressionCollection() {
        this(UNCOUNTABLE);
    }

    /**
     * 現在の機能枚数を取得する
     *
     * @param feature 枚数を取得したい機能
     * @return 指定した機能の枚数 <br>
     *         返された値が0以上の場合はその枚数を返す <br>
     *         {@link #UNCOUNTABLE UNCOUNTABLE} が返された場合は計数不能な機能 <br>
     *         {@link #UNKNOWN UNKNOWN} が返された場合は利用不可能な機能
     */
    public int getCurrentImpression(Feature feature) {
        return getValue(feature);
    }

    /**
     * 指定した機能が計数可能かどうかを返す
     *
     * @param feature 検査したい機能
     * @return 機能が計数可能なら「<code>true</code>」
     * @throws NullPointerException featureがnullの場合
     */
    public boolean isCountable(Feature feature) {
        // UNKNOWN and UNCOUNTABLE are both negative, so neither counts as countable.
        return ((Integer) collection.get(feature)).intValue() >= 0;
    }

    /**
     * 指定した機能が計数不能かどうかを返す
     *
     * @param feature 検査したい機能
     * @return 機能が計数不能なら「<code>true</code>」
     * @throws NullPointerException featureがnullの場合
     */
    public boolean isUncountable(Feature feature) {
        // An UNKNOWN feature is neither countable nor uncountable.
        return ((Integer) collection.get(feature)).intValue() == UNCOUNTABLE;
    }

    /**
     * イテレータを取得する（このクラスが保持してる機能とその機能の枚数を列挙する）
     *
     * @return このクラスが保持してる機能とその機能の枚数を列挙するためのイテレータ
     */
    public Iterator iterator() {
        // Entries are Feature to Integer. setValue on an entry writes straight into the map.
        return collection.entrySet().iterator();
    }

    private int setValue(Feature feature, int value) {
        // Returns the previous value, which always exists for a known Feature. Other negative
        // values are stored without a check.
        return ((Integer) collection.put(feature, value)).intValue();
    }

    private int getValue(Feature feature) {
        return ((Integer) collection.get(feature)).intValue();
    }

    /**
     * 利用可否が不明な状態 <br>
     * <code>UNKNOWN</code> の値は <code>-2</code> なのでこの値を直接数値として扱わないようにすること
     */
    public static final int UNKNOWN = -2;
    /**
     * 計数不能を表す制限枚数値 <br>
     * {@link #setCurrentImpression(Feature feature, int currentImpression) setCurrentImpression} にこの値が設定された機能は計数不能となる <br>
     * <code>UNCOUNTABLE</code> の値は <code>-1</code> なのでこの値を直接数値として扱わないようにすること
     */
    public static final int UNCOUNTABLE = -1;

    private Map collection;
}
