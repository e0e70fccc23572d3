/*
 * Creates match bill loader plugins from the chain registry kept in the view's page cache. Each
 * chain entry pairs a bill entity with a plugin class name. The class is built by reflection
 * through a public constructor that takes a MatchBillLoaderParam. getLoader returns one loader for
 * the first entry that matches. getChainLoaders also walks the sibling entries in the param's
 * direction and links each loader's param to the next loader, so the returned loader heads a
 * linked chain.
 */
package kd.fi.ap.business.invoicematch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchBillChain.MatchChain;

/**
 * @描述 获取源数据的数据加载工厂
 */
public class MatchBillLoaderFactory {

	private static final Log logger = LogFactory.getLog(MatchBillLoaderFactory.class);

	public static IMatchBillLoader getLoader(String billEntity, MatchBillLoaderParam param){
		LinkedList<MatchChain> chains = MatchBillChainHelper.getChainData(param.getView().getPageCache()).getChains();
		Optional<MatchChain> findFirst = chains.stream().filter(meta -> meta.getBillEntity().equals(billEntity)).findFirst();
		if(findFirst.isPresent()) {
			return createLoaderInstance(param,findFirst.get());
		}
		// Reached when no chain entry has this bill entity.
		throw new KDBizException(ResManager.loadKDString("未找到渲染插件注册信息...","MatchBillLoaderFactory_0","fi-ap-business",new Object[0])); 
	}
	
	public static IMatchBillLoader getChainLoaders(String billEntity, MatchBillLoaderParam param) {
		MatchBillChain matchBillChain = MatchBillChainHelper.getChainData(param.getView().getPageCache());

		MatchChain chain = matchBillChain.getChain(billEntity);
		IMatchBillLoader loader = createLoaderInstance(param, chain);

		String currentBillEntity = billEntity;
		MatchBillLoaderParam currentParam = param;
		EnumDirection direction = param.getDirection();

		// Example chain A→B→C: A's loader is built from the caller's param. B's loader is stored
		// on that param, then C's loader on B's param. The loop stops when getSibling returns null
		// for the current entity.
		while (matchBillChain.getSibling(currentBillEntity, direction) != null) {
			MatchChain sibling = matchBillChain.getSibling(currentBillEntity, direction);
			// Every sibling param is copied from the caller's original param, not from the
			// previous sibling, and then gets its own chain entry. The head param is never given a
			// chain entry here.
			MatchBillLoaderParam siblingParam = MatchBillLoaderParam.copy(param);
			siblingParam.setMatchChain(sibling);
			IMatchBillLoader siblingLoader = createLoaderInstance(siblingParam, sibling);
			currentBillEntity = sibling.getBillEntity();
			// On the first pass this writes to the caller's own param. Later passes write to the
			// previous sibling's copy.
			currentParam.setSiblingLoader(siblingLoader);
			currentParam = siblingParam;
		}
		return loader;
	}

	private static IMatchBillLoader createLoaderInstance(MatchBillLoaderParam param,MatchChain chain){
		try {
			// chain.getPlugin() must name a class loadable here that has a public
			// (MatchBillLoaderParam) constructor. A class that does not implement IMatchBillLoader
			// fails at the cast with ClassCastException, which the catch below does not cover.
			Class<?> pluginClass = Class.forName(chain.getPlugin());
			Constructor<?> constructor = pluginClass.getConstructor(MatchBillLoaderParam.class);
			return (IMatchBillLoader) constructor.newInstance(param);
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
			logger.error("实例化插件失败...",e);
			throw new KDBizException(ResManager.loadKDString("实例化插件失败...","MatchBillLoaderFactory_1","fi-ap-business",new Object[0]));
		}
	}
}
