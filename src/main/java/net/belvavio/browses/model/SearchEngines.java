/*
 * Maps short engine names to query URL prefixes, filled once in the constructor, so the search
 * term can be appended straight after the prefix. Lookups go either way: from a name to its
 * prefix, or from a full prefix back to its name.
 */
package net.belvavio.browses.model;

import java.util.HashMap;
import java.util.Map;

public class SearchEngines {
    private final Map<String, String> engines = new HashMap<>();

    public SearchEngines() {
        engines.put("google", "https://www.google.com/search?q=");
        engines.put("naver", "https://m.search.naver.com/search.naver?query=");
        engines.put("daum", "https://m.search.daum.net/search?q=");
        engines.put("yandex", "https://yandex.ru/search/?text=");
        engines.put("baidu", "https://www.baidu.com/s?ie=utf-8&wd=");
        engines.put("yahoo", "https://search.yahoo.com/search?p=");
        engines.put("yahooJP", "https://search.yahoo.co.jp/search?p=");
        engines.put("bing", "https://www.bing.com/search?q=");
        engines.put("duckduckgo", "https://duckduckgo.com/?q=");
        engines.put("coupang", "https://link.coupang.com/re/AFFSRP?lptag=YOUR_AFFILIATE_TAG&subid=&subparam=&traceid=V0-401-2c3a664870f025f4&pageKey=");
    }

    /**
     * Scans every entry and compares the whole prefix exactly, so a prefix with text appended does
     * not match; returns an empty string when nothing matches.
     */
    public String findEngineName(String value) {
        for (String name : engines.keySet()) {
            if (engines.get(name).equals(value)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Keys are case-sensitive, such as "yahooJP"; an unknown name gives null, as HashMap.get does.
     */
    public String getEngineUrl(String name) {
        return engines.get(name);
    }
}
