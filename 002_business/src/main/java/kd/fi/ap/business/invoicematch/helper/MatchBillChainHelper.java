/*
 * Keeps the chain of bills used in invoice matching in the page cache, stored as one
 * JSON-serialized MatchBillChain under a single key. initPageChainData must run first to seed that
 * key. Every other accessor parses the JSON again, so a returned object is a detached copy. Each
 * mutator edits its parsed copy and writes the whole chain back. The chain is held twice: as an
 * ordered list of links joined by prev/next pointers, and as a map from every identifier of a link
 * to that link.
 */
package kd.fi.ap.business.invoicematch.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchBillChain.MatchChain;

public class MatchBillChainHelper {

	private static final String PAGE_CACHE_CHAINMAP = "chainmapcache";
	private static final String MATCHBILL_ENTRYENTITY = "billentry";

	public static void initPageChainData(IPageCache pageCache) {
		pageCache.put(PAGE_CACHE_CHAINMAP, JSON.toJSONString(getChainData()));
	}

	/**
	 * Resolves the active tab key through the chain map. It returns null when that key has no
	 * entry.
	 */
	public static MatchChain getActiveChain(IPageCache pageCache) {
		String chainDataString = pageCache.get(PAGE_CACHE_CHAINMAP);
		MatchBillChain matchBillChain = JSON.parseObject(chainDataString, MatchBillChain.class);
		return matchBillChain.getChainMap().get(matchBillChain.getActiveMatchTab());
	}

	public static MatchBillChain getChainData(IPageCache pageCache) {
		String chainDataString = pageCache.get(PAGE_CACHE_CHAINMAP);
		MatchBillChain matchBillChain = JSON.parseObject(chainDataString, MatchBillChain.class);
		return matchBillChain;
	}

	/**
	 * Sets each named link's hide flag to the opposite of visible, then writes the chain back. A
	 * key that is not in the map throws NullPointerException.
	 */
	public static MatchBillChain updateChainStatus(IPageCache pageCache, boolean visible, String... keys) {
		MatchBillChain matchBillChain = getChainData(pageCache);
		Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();
		for (String key : keys) {
			MatchBillChain.MatchChain matchChain = chainMap.get(key);
			matchChain.setHide(!visible);
		}
		pageCache.put(PAGE_CACHE_CHAINMAP, JSON.toJSONString(matchBillChain));
		return matchBillChain;
	}

	/**
	 * The neighbours found by getSiblingWithOutHide in each direction are joined to each other, so
	 * the chain skips the removed link. Example: removing im_purreceivebill from the default chain
	 * makes pm_purorderbill.next and im_purinbill.prev point at each other, when those are the
	 * siblings found.
	 */
	public static MatchBillChain removeChain(IPageCache pageCache, String billEntity) {
		MatchBillChain existChainData = getChainData(pageCache);
		Map<String, MatchBillChain.MatchChain> chainMap = existChainData.getChainMap();
		MatchBillChain.MatchChain removeChain = chainMap.get(billEntity);
		MatchBillChain.MatchChain downSibling = existChainData.getSiblingWithOutHide(billEntity, EnumDirection.DOWN);
		MatchBillChain.MatchChain upSibling = existChainData.getSiblingWithOutHide(billEntity, EnumDirection.UP);
		if (downSibling != null) {
			downSibling.setPrev(upSibling);
		}
		if (upSibling != null) {
			upSibling.setNext(downSibling);
		}
		LinkedList<MatchBillChain.MatchChain> chains = existChainData.getChains();
		chains.remove(removeChain);
		List<String> keys = getKeys(removeChain);
		// Removes all twelve keys of the link, not just billEntity. A key shared with another
		// link, such as the entry entity name, loses that link's mapping too.
		keys.forEach(chainMap::remove);
		pageCache.put(PAGE_CACHE_CHAINMAP, JSON.toJSONString(existChainData));
		return existChainData;
	}

	/**
	 * Inserts addChain directly after the link for prevBillEntity, or at the head when no such
	 * link is found. Its pointers are then joined to its immediate list neighbours, hidden or not.
	 * Example: with three links and prevBillEntity naming the first, insertIndex is 1. The new
	 * link sits between the old positions 0 and 1, and the old position 1 shifts to 2.
	 */
	public static MatchBillChain addChain(IPageCache pageCache, MatchBillChain.MatchChain addChain,
			String prevBillEntity) {
		MatchBillChain matchBillChain = getChainData(pageCache);
		LinkedList<MatchBillChain.MatchChain> chains = matchBillChain.getChains();
		Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();
		MatchBillChain.MatchChain upSibling = matchBillChain.getChain(prevBillEntity);
		int insertIndex = upSibling == null ? 0 : chains.indexOf(upSibling) + 1;
		chains.add(insertIndex, addChain);
		if (insertIndex > 0) {
			MatchBillChain.MatchChain upChain = chains.get(insertIndex - 1);
			upChain.setNext(addChain);
			addChain.setPrev(upChain);
		}
		// A size above insertIndex + 1 means the new link is not last, so it has a downstream
		// neighbour to join.
		if (chains.size() > insertIndex + 1) {
			MatchBillChain.MatchChain downChain = chains.get(insertIndex + 1);
			downChain.setPrev(addChain);
			addChain.setNext(downChain);
		}
		List<String> keys = getKeys(addChain);
		// Any key already mapped to another link is repointed to the new link.
		keys.forEach(key -> {
			MatchChain chain = chainMap.put(key, addChain);
		});
		pageCache.put(PAGE_CACHE_CHAINMAP, JSON.toJSONString(matchBillChain));
		return matchBillChain;
	}

	/**
	 * Builds a fresh default chain without reading the cache. The links are pm_purorderbill,
	 * im_purreceivebill and im_purinbill, in that order. Relation types are stored as the enum
	 * name so they survive JSON and can be restored with EnumRelType.valueOf. The first link has
	 * only a next relation and the last has only a prev relation.
	 */
	public static MatchBillChain getChainData() {
		MatchBillChain billChain = new MatchBillChain();
		billChain.addChain(MatchBillChain.NewChain().setBillEntity("pm_purorderbill")
				.setEntryEntity(MATCHBILL_ENTRYENTITY).setEntryIdentifyPrefix("order")
				.setF7Identify("orderentryseq").setPlugin("kd.fi.ap.business.invoicematch.PurOrderMatchBillLoader")
				.setNextRelType(EnumRelType.BOTP.name()).setAmtKey("amountandtax").setQtyKey("qty"),
				MatchBillChain.NewChain().setBillEntity("im_purreceivebill").setEntryEntity(MATCHBILL_ENTRYENTITY)
						.setEntryIdentifyPrefix("rec").setF7Identify("recentryseq")
						.setPlugin("kd.fi.ap.business.invoicematch.PurRecMatchBillLoader")
						.setNextRelType(EnumRelType.BOTP.name()).setPrevRelType(EnumRelType.BOTP.name())
						.setAmtKey("amountandtax").setQtyKey("qty"),
				MatchBillChain.NewChain().setBillEntity("im_purinbill").setEntryEntity(MATCHBILL_ENTRYENTITY)
						.setEntryIdentifyPrefix("in").setF7Identify("inentryseq")
						.setPlugin("kd.fi.ap.business.invoicematch.PurInMatchBillLoader")
						.setPrevRelType(EnumRelType.BOTP.name()).setAmtKey("amountandtax").setQtyKey("qty"));

		LinkedList<MatchChain> chains = billChain.getChains();
		// The map is built only after all links are added, so the key of every link gets
		// registered.
		billChain.setChainMap(buildChainMap(chains));
		return billChain;
	}

	/**
	 * A key shared by several links maps to the last of them in list order. In the default chain,
	 * "billentry" ends up mapped to the im_purinbill link.
	 */
	private static Map<String, MatchBillChain.MatchChain> buildChainMap(LinkedList<MatchBillChain.MatchChain> chains) {
		Map<String, MatchBillChain.MatchChain> chainMap = new HashMap<>(64);
		for (MatchChain matchChain : chains) {
			List<String> keys = getKeys(matchChain);
			for (String key : keys) {
				chainMap.put(key, matchChain);
			}
		}
		return chainMap;
	}

	/**
	 * Gathers the twelve identifier values of a link, so chainMap can find the link from any one
	 * of them.
	 */
	private static List<String> getKeys(MatchBillChain.MatchChain matchChain) {
		List<String> keys = new ArrayList<>(64);
		Collections.addAll(keys, matchChain.getBillEntity(), matchChain.getAddEntryIdentify(),
				matchChain.getDelEntryIdentify(), matchChain.getEntryEntity(), matchChain.getEntryIdentify(),
				matchChain.getEntryIdentifyPrefix(), matchChain.getF7Identify(), matchChain.getIdIdentify(),
				matchChain.getMatchAmtKey(), matchChain.getMatchQtyKey(), matchChain.getTabIdentify(),
				matchChain.getToolbarIdentify());
		return keys;
	}

	/**
	 * Only records the key. getActiveChain later resolves it through the chain map.
	 */
	public static MatchBillChain setActiveMatchTab(IPageCache pageCache, String activeMatchTab) {
		MatchBillChain matchBillChain = getChainData(pageCache);
		matchBillChain.setActiveMatchTab(activeMatchTab);
		pageCache.put(PAGE_CACHE_CHAINMAP, JSON.toJSONString(matchBillChain));
		return matchBillChain;
	}
}
