/*
 * Maps a locale tag such as "en_GB" or "zh-HK" to one of a fixed set of language tags. Many
 * regional variants share one target, and any tag not in the table falls back to "EN-US". Keys are
 * stored in upper case with hyphens, so the lookup normalizes its input to that form before
 * reading the map. The table is filled once, in the static block, when the class loads.
 */
package com.pelsavio.socialprivacyscanner.util;

import java.util.HashMap;
import java.util.Map;

//define language mapping map
public class LangMapping {
	/**
	 * Keys must be upper case with a hyphen separator, because getMapLang only normalizes its
	 * input to that form before the lookup.
	 */
	public static final Map<String,String> langMap = new HashMap<String,String>();
	static{
		langMap.put("ZH-CN","ZH-CN");
		langMap.put("ZH-SG","ZH-CN");
		langMap.put("ZH-HK","ZH-TW");
		langMap.put("ZH-MO","ZH-TW");
		langMap.put("ZH-TW","ZH-TW");
		langMap.put("DA-DK","DA-DK");
		langMap.put("NL-NL","NL-NL");
		langMap.put("NL-BE","NL-NL");
		langMap.put("EN-AU","EN-US");
		langMap.put("EN-BZ","EN-US");
		langMap.put("EN-CA","EN-US");
		langMap.put("EN-CB","EN-US");
		langMap.put("EN-IE","EN-US");
		langMap.put("EN-JM","EN-US");
		langMap.put("EN-NZ","EN-US");
		langMap.put("EN-PH","EN-US");
		langMap.put("EN-ZA","EN-US");
		langMap.put("EN-TT","EN-US");
		langMap.put("EN-GB","EN-US");
		langMap.put("EN-US","EN-US");
		langMap.put("EN-ZW","EN-US");
		langMap.put("FR-FR","FR-FR");
		langMap.put("FR-BE","FR-FR");
		langMap.put("FR-LU","FR-FR");
		langMap.put("FR-CH","FR-FR");
		langMap.put("FR-MC","FR-FR");
		// Unlike the other French variants, FR-CA maps to itself.
		langMap.put("FR-CA","FR-CA");
		langMap.put("DE-DE","DE-DE");
		langMap.put("DE-AT","DE-DE");
		langMap.put("DE-LI","DE-DE");
		langMap.put("DE-LU","DE-DE");
		langMap.put("DE-CH","DE-DE");
		langMap.put("IT-IT","IT-IT");
		langMap.put("IT-CH","IT-IT");
		langMap.put("JA-JP","JA-JP");
		langMap.put("KO-KR","KO-KR");
		langMap.put("NB-NO","NB-NO");
		// NN-NO is folded into NB-NO, so both Norwegian tags give one result.
		langMap.put("NN-NO","NB-NO");
		langMap.put("PL-PL","PL-PL");
		langMap.put("PT-PT","PT-PT");
		// PT-BR keeps its own target instead of mapping to PT-PT.
		langMap.put("PT-BR","PT-BR");
		langMap.put("RU-RU","RU-RU");
		langMap.put("RU-MO","RU-RU");
		langMap.put("ES-ES","ES-ES");
		langMap.put("ES-AR","ES-ES");
		langMap.put("ES-BO","ES-ES");
		langMap.put("ES-CL","ES-ES");
		langMap.put("ES-CO","ES-ES");
		langMap.put("ES-CR","ES-ES");
		langMap.put("ES-DO","ES-ES");
		langMap.put("ES-EC","ES-ES");
		langMap.put("ES-GT","ES-ES");
		langMap.put("ES-HN","ES-ES");
		langMap.put("ES-MX","ES-ES");
		langMap.put("ES-NI","ES-ES");
		langMap.put("ES-PA","ES-ES");
		langMap.put("ES-PE","ES-ES");
		langMap.put("ES-PR","ES-ES");
		langMap.put("ES-PY","ES-ES");
		langMap.put("ES-SV","ES-ES");
		langMap.put("ES-UY","ES-ES");
		langMap.put("ES-VE","ES-ES");
		langMap.put("SV-SE","SV-SE");
		langMap.put("SV-FI","SV-SE");
		langMap.put("TR-TR","TR-TR");
	}

	public static String getMapLang(String lang){
		// lang must not be null. Upper-casing and turning underscores into hyphens maps "zh_hk" to
		// "ZH-HK", which gives "ZH-TW"; an unlisted tag such as "ar_EG" falls through to "EN-US".
		String retLang = langMap.get(lang.toUpperCase().replaceAll("_", "-"));
		if(retLang == null)
			retLang = "EN-US";
		return retLang;
	}
	
}
