/*
 * Holds parse results and a ready flag in static fields shared by every caller, with reset
 * clearing both.
 */
package app.parse;

import com.zhuangfei.adapterlib.core.ParseResult;

import java.util.List;

/**
 * 保存解析结果与就绪状态的静态数据
 */
public class ParseState {
    public static List<ParseResult> results;
    public static boolean ready;
    public static void setDelay(long delay) {

    }

    public static List<ParseResult> getResults() {
        return results;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean ready) {
        ParseState.ready = ready;
    }
    public static void setResults(List<ParseResult> resultList) {
        results = resultList;
    }

    /**
     * After reset, isReady is false and getResults returns null until new results are set.
     */
    public static void reset() {
        setReady(false);
        setDelay(0);
        setResults(null);
    }
}
