/*
 * Gathers what difference control needs: the enabled, assigned tolerance schemes, the upstream
 * bills a bill came from, and the numeric values those upstream bills hold for the fields named in
 * scheme formulas. querySourceBills is the main path. It first reads the formula fields from the
 * schemes. It then finds source bills, either from the link rows of a single unsaved bill or from
 * BOTP tracking plus the core-bill fields of each entry. Finally it queries each source entity
 * once for those fields. Row-level helpers turn BFTracker rows into sets of upstream entry ids,
 * and all methods are static with no shared state.
 */
package kd.fi.ap.business.tolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差额控制-查询工具
 */
public class ToleranceQueryUtil {

	/**
	 * 差额控制-查询方案
	 */
	public static DynamicObject[] queryToleranceSchemes() {
		// basic info
		DynamicObjectCollection toleranceAssigns = QueryServiceHelper.query("ap_tolerance_assign", "id,schemepk",
				null);
		// Scheme pks are read as strings and collected into a set, so a scheme assigned several
		// times is loaded once.
		Set<String> schemepks = toleranceAssigns.stream().map(assign -> assign.getString("schemepk"))
				.collect(Collectors.toSet());
		// property info
		String selectFields = "" + " controlpoint,controlmode," +
				"entryentity, " +
				" e_tolerancelimit, e_upperlimit, e_lowerlimit, " +
				" e_tolerancestrategy,e_conditiondesc,e_message";

		// Only schemes that are in status C, enabled and present in the assignment table are
		// loaded.
		QFilter[] filters = new QFilter[] { new QFilter("status","in","C"),new QFilter("enable", "=", "1"),
				new QFilter("id","in",schemepks)};

		// Results are ordered by controlmode. The selected entry rows carry e_tolerancestrategy,
		// whose strategy entries getAllFieldsFromSchemes reads later.
		DynamicObject[] toleranceSchemes=BusinessDataServiceHelper.load("ap_tolerance_scheme", selectFields,
		filters,"controlmode");
		return toleranceSchemes;
	}

	/**
	 * 根据表字段从数据库查询所有单据信息
	 *
	 * @param datas：单据信息(DynamicObject)
	 * @return	billMaps：以表字段为key的信息集合<br>key:以"单据id + 字段名称(表加字段)"进行拼接<br>value:字段数据(BigDecimal)
	 */
	public static Map<String,BigDecimal> querySourceBills(ExtendedDataEntity[] datas,DynamicObject[] toleranceSchemes){

		// Index 0 holds header fields and index 1 holds entry fields, each keyed by the
		// opposite-party entity of the formula. The per-entity queries below run only for entities
		// found here.
		List<Map<String, List<String>>> allFieldsFromSchemes = getAllFieldsFromSchemes(toleranceSchemes);
		if(allFieldsFromSchemes.size() < 1) {
			return new HashMap<>();
		}
		// 提高效率,聚合查询
		Map<String, HashSet<Long>> findSourceBills=new HashMap<>();
		// 单据未保存时查找源上游数据
		findSourceBills = handleSingleNoSave(datas);
		// handleSingleNoSave returns an empty map unless exactly one unsaved bill with link rows
		// was passed. In every other case the sources are found by BOTP tracking from the bill
		// ids, and handleCoreBill then adds the core bill type and id from each entry, which can
		// name a source without a BOTP link.
		if(findSourceBills.isEmpty()){
			List<Long> billIdList = Arrays.stream(datas).map(data -> data.getDataEntity().getLong("id"))
					.collect(Collectors.toList());
			Long[] billIds=billIdList.toArray(new Long[0]);
			// The entity name is taken from the first bill, so datas must not be empty and all
			// bills are expected to share one type.
			String entityNumber=datas[0].getDataEntity().getDataEntityType().getName(); //单据标识
			// 通过单据id,查询botp关联的上游单据
			findSourceBills =BOTPHelper.findSourceBills(entityNumber,billIds);  //key:上游单据类型,value:上游单据ids

			// 当前单据存在源单类型和源单id时，直接寻源，这时不一定存在botp关系
			findSourceBills =handleCoreBill(datas,findSourceBills);
		}

		// 根据单据类型+id查询数据库
		Map<String,BigDecimal> billMaps=new HashMap<>();
		// One header query and one entry query run per source entity, covering all of its
		// collected ids at once.
		for (Map.Entry<String, HashSet<Long>> entry : findSourceBills.entrySet()) {
			String entityName = entry.getKey();
			QFilter[] filters= {new QFilter("id","in",entry.getValue())};
			// The lookup key is the source entity name from the tracking step. It has to equal the
			// opposite-party id used as the key in getAllFieldsFromSchemes, or that entity's
			// fields are skipped.
			if(allFieldsFromSchemes.get(0).size()>0&&allFieldsFromSchemes.get(0).get(entityName)!=null) {
				// 头字段处理
				List<String> headFields = allFieldsFromSchemes.get(0).get(entityName).stream().distinct().collect(Collectors.toList());
				// id is appended last so the loop below can read it by the final column index and
				// stop just before it.
				headFields.add("id");
				DynamicObjectCollection head_sourceBills = QueryServiceHelper.query(entityName, StringUtils.join(headFields, ","), filters);
				for (DynamicObject head_sourceBill : head_sourceBills) {
					for(int i=0;i<headFields.size()-1;i++){
						// Example: source bill 1001 with field "amount" gives the key
						// "1001amount". A later row or entity producing the same key overwrites
						// it.
						String key = head_sourceBill.getString(headFields.size()-1) + headFields.get(i);//以"单据id + 字段名称(表加字段)"进行拼接
						// Zero header values are left out of the map, so a zero appears to callers
						// as a missing key.
						if (head_sourceBill.getBigDecimal(headFields.get(i)).compareTo(BigDecimal.ZERO)!=0){
							billMaps.put(key, head_sourceBill.getBigDecimal(headFields.get(i)));
						}
					}
				}

			}
			// Entry fields come from matchEntryFileds, so the selected columns start with the
			// entry name, followed by entry.field paths.
			if(allFieldsFromSchemes.get(1).size()>0&&allFieldsFromSchemes.get(1).get(entityName)!=null) {
				// 分录字段处理
				List<String> entryFields = allFieldsFromSchemes.get(1).get(entityName).stream().distinct().collect(Collectors.toList());
				DynamicObjectCollection entry_sourceBills = QueryServiceHelper.query(entityName, StringUtils.join(entryFields, ","), filters);
				for (DynamicObject entry_sourceBill : entry_sourceBills) {
					// Column 0 is the entry name that matchEntryFileds puts first, so the loop
					// starts at 1 and column 0's value prefixes each key. Unlike the header loop,
					// zero values are stored here.
					for(int i=1;i<entryFields.size();i++){
						String key = entry_sourceBill.getString(0) + entryFields.get(i);//以"单据id + 字段名称(表加字段)"进行拼接
						billMaps.put(key, entry_sourceBill.getBigDecimal(entryFields.get(i)));
					}
				}
			}
		}
		return billMaps;
	}
	/**
	 * For every entry of each bill, adds the source type and id held in the entry's core-bill
	 * fields to the given map, which is modified in place and returned. The field names come from
	 * SourcebillInfoEnum by the bill's entity name, and valueOf throws IllegalArgumentException
	 * when no constant matches.
	 */
	private static     Map<String, HashSet<Long>> handleCoreBill(ExtendedDataEntity[] datas, Map<String, HashSet<Long>> findSourceBills) {
		// 当前单据存在源单类型和源单id时，直接寻源，这时不一定存在botp关系

		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			// 直接从单据中获取源单信息
			DynamicObjectCollection details = bill.getDynamicObjectCollection(  //查出分录实体
					  SourcebillInfoEnum.valueOf(bill.getDataEntityType().getName()).getDetailentry());

			for (DynamicObject detail : details) {
				String billtype = detail.getString(SourcebillInfoEnum.valueOf(bill.getDataEntityType().getName()).getCorebilltype());
				Long billid = detail.getLong(SourcebillInfoEnum.valueOf(bill.getDataEntityType().getName()).getCorebillid());
				// Entries missing either the type or the id add nothing.
				if (! EmptyUtils.isEmpty(billtype) && ! EmptyUtils.isEmpty(billid)) {
					if (! findSourceBills.containsKey(billtype)) {
						findSourceBills.put(billtype, new HashSet<>(1));
					}
					if (!findSourceBills.get(billtype).contains(billid)){
						findSourceBills.get(billtype).add(billid);
					}
				}
			}

		}
		return findSourceBills;
	}

	/**
	 * Acts only when exactly one bill is passed and its id is 0, meaning it has not been saved;
	 * otherwise it returns an empty map. It reads the link rows written into the bill and resolves
	 * each source table to its entity. It then merges in that source bill's own upstream bills as
	 * well as the source itself.
	 */
	private static Map<String, HashSet<Long>> handleSingleNoSave(ExtendedDataEntity[] datas){
		// 提高效率,聚合查询
		Map<String, HashSet<Long>> findSourceBills = new HashMap<>();
		if (datas.length == 1){
			Long billPk = datas[0].getDataEntity().getLong("id");
			if(billPk==0){
				DynamicObject[] dynObjs = new DynamicObject[] {datas[0].getDataEntity()};
				MainEntityType dataEntityType = (MainEntityType) datas[0].getDataEntity().getDataEntityType();
				String entityNumber = datas[0].getDataEntity().getDataEntityType().getName(); //单据标识
				ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
				// Parsing splits the bill into rows per entity, so the link rows of each link
				// entity key can be looked up below.
				dataEntitySet.Parse(dynObjs, dataEntityType);

				LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
				List<LinkSetItemElement> items = linkSet.getItems();
				ConvertDataService reader = new ConvertDataService();
				for (LinkSetItemElement itemElement : items) {
					String key = itemElement.getLinkEntityKey();
					ExtendedDataEntity [] linkRows = dataEntitySet.FindByEntityKey(key);
					// Link entities with no rows in this bill contribute nothing.
					if(linkRows==null||linkRows.length<=0){
						continue;
					}
					ExtendedDataEntity linkRow;
					Long sbillid;
					for(int i = 0, len = linkRows.length; i < len; i++){
						linkRow = linkRows[i];
						// Link rows store the source bill id and the source table id under the key
						// plus "_sbillid" and "_stableid". The table id is mapped to an entity
						// number through its table definition.
						sbillid = (Long) linkRow.getValue(key + "_sbillid");
						Long tableId = (Long) linkRow.getValue(key + "_stableid");

						TableDefine tableDefine = reader.loadTableDefine(tableId);
						String sentityNumber = tableDefine.getEntityNumber();
						// Upstream bills of the direct source are merged by entity name, adding
						// ids to any set already present.
						Map<String, HashSet<Long>> rowSourceBills = BOTPHelper.findSourceBills(sentityNumber,sbillid);
						for (Map.Entry<String, HashSet<Long>> rowEntry : rowSourceBills.entrySet()) {
							findSourceBills.computeIfAbsent(rowEntry.getKey(), k -> new HashSet<Long>()).addAll(rowEntry.getValue());
						}

						// The direct source bill itself is recorded under its own entity.
						findSourceBills.computeIfAbsent(sentityNumber, k -> new HashSet<Long>()).add(sbillid);
					}
				}

			}

		}
		return findSourceBills;
	}

	/**
	 * 未保存的单据,通过botp获得上游单据信息
	 * @return 源单id及源单行id集合
	 */
	public static Set<Long> queryBotpOfNoSaveBill (DynamicObject obj,String entryKey,Long[] entryIds){
		// Collects the source bill id and the source row id of every link row in obj into one set,
		// so both kinds of id are mixed in the result.
		Set<Long> sourceBillList = new HashSet<>();
		String entityNumber = obj.getDataEntityType().getName();
		ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
		dataEntitySet.Parse(new DynamicObject[]{obj},(MainEntityType) obj.getDataEntityType());
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
		List<LinkSetItemElement> items = linkSet.getItems();
		for (LinkSetItemElement itemElement : items) {
			String key = itemElement.getLinkEntityKey();
			ExtendedDataEntity [] linkRows = dataEntitySet.FindByEntityKey(key);
			// Only null is skipped here; an empty array simply leaves the inner loop without
			// iterations.
			if(linkRows == null){
				continue;
			}
			for(ExtendedDataEntity linkRow : linkRows){
				Long sbillid = (Long) linkRow.getValue(key + "_sbillid");
				// 源单行id
				Long sid = (Long) linkRow.getValue(key + "_sid");
				sourceBillList.add(sid);
				sourceBillList.add(sbillid);
			}

		}
		return sourceBillList;
	}

	/**
	 * @param controlParty 单体对应的业务实体编码
	 * @param entryTypeName 单据分录具体的实体编码
	 * @param entryIds 本次单据分录的id集合
	 * @return 返回值：当前单据分录下的上游单据分录的id集合
	 */
	public static Set<Long> loadSourceRowIds(String controlParty, String entryTypeName, Long[] entryIds) {
		// Collects every entry id on either side of each tracking row, except those in entryIds.
		// Example: entryIds {10} with rows 10←20 and 20←30 gives {20, 30}.
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(controlParty, entryTypeName, entryIds);
		Set<Long> sourceRowIds = new HashSet<>(); //上游单据分录的id集合
		List<Long> entryIdList = Arrays.asList(entryIds);
		for (BFRow bfRow : bfRows) {  //BFRow中,BFRowId id 单据 原单
			BFRowId id = bfRow.getId(); //当前单据
			BFRowId sid = bfRow.getSId(); //当前单据的原单
			Long entryId = id.getEntryId();
			Long sentryId = sid.getEntryId();

			// BFRow的id和sid，属于当前单据分录entryIds的不计入结果
			if (! entryIdList.contains(entryId)) {
				sourceRowIds.add(entryId);
			}
			if (! entryIdList.contains(sentryId)) {
				sourceRowIds.add(sentryId);
			}
		}
		return sourceRowIds;
	}

	/**
	 * @param controlParty 单体对应的业务实体编码
	 * @param entryTypeName 单据分录具体的实体编码
	 * @param entryIds 本次单据分录的id集合
	 * @return 返回值：key为本次单据分录id，value为其各层上游单据分录的id集合
	 */
	public static Map<Long, HashSet<Long>> loadSourceRowId(String controlParty, String entryTypeName, Long[] entryIds) {
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(controlParty, entryTypeName, entryIds);
		// Maps each given entry id to the ids upstream of it, built in a single pass over bfRows.
		Map<Long, HashSet<Long>> idToSidMap = new HashMap<>();
		List<Long> entryIdList = Arrays.asList(entryIds);
		for (BFRow bfRow : bfRows) {  //BFRow中,BFRowId id 单据 原单
			HashSet<Long> sidSet = new HashSet<>();
			BFRowId id = bfRow.getId(); //当前单据
			BFRowId sid = bfRow.getSId(); //当前单据的原单
			Long entryId = id.getEntryId();
			Long sentryId = sid.getEntryId();

			// A row whose target is a given entry starts or extends that entry's set. The fresh
			// sidSet is used only when the key is new.
			if (entryIdList.contains(entryId)) {  // 当前行为根节点
				idToSidMap.computeIfAbsent(entryId, k -> sidSet).add(sentryId);
				continue;
			}
			// 遍历idToSidMap, 查找Value中是否包含entryId
			Set<Map.Entry<Long, HashSet<Long>>> entries = idToSidMap.entrySet();
			// A deeper row is attached to every root whose set already holds its target, so rows
			// must come parent before child. Example: entryIds {10} with rows 10←20 then 20←30
			// gives {10: {20, 30}}; in the reverse order, 30 would not be attached.
			for (Map.Entry<Long, HashSet<Long>> entry : entries) {
				if (entry.getValue().contains(entryId)) { // 该行非根节点，找到对应的根节点
					idToSidMap.get(entry.getKey()).add(sentryId);
				}
			}
		}
		return idToSidMap;
	}

	/**
	 * 从方案中获取公式涉及的字段，返回[单据头字段, 单据分录字段]，均以单据类型为key
	 */
	private static List<Map<String, List<String>>> getAllFieldsFromSchemes(DynamicObject[] toleranceSchemes){  //单据类型名称作为key
		// Returns a list of exactly two maps, header fields then entry fields, each keyed by the
		// opposite-party entity id. Both maps are present even when no scheme yields fields.
		List<Map<String, List<String>>> allFields=new ArrayList<Map<String, List<String>>>();
		Map<String, List<String>> headMap=new HashMap<>();
		Map<String, List<String>> entryMap=new HashMap<>();
		for (DynamicObject toleranceScheme : toleranceSchemes) {
			// 遍历方案获取所有字段，一次性查询出单据信息
			DynamicObjectCollection schemeDetails = toleranceScheme.getDynamicObjectCollection("entryentity");
			for (DynamicObject schemeDetail : schemeDetails) {
				DynamicObject toleranceStrategy = schemeDetail.getDynamicObject("e_tolerancestrategy");

				DynamicObjectCollection strategyDetails = toleranceStrategy.getDynamicObjectCollection("strategyentry");
				for (DynamicObject strategyDetail : strategyDetails) {
					// Each strategy row names an opposite party and a formula. FormulaUtil
					// extracts the expression and its field names, and isHead decides which map
					// they go to.
					String oppositeParty = strategyDetail.getDynamicObject("e_oppositeparty").getString("id"); // 公式类型对应的单据类型
					String oppositeObjectDesc = strategyDetail.getString("e_oppositeobjectdesc"); // 公式内容
					String expression = FormulaUtil.getExpression(oppositeObjectDesc);
					List<String> fields = FormulaUtil.getFields(expression);

					if(FormulaUtil.isHead(oppositeParty,oppositeObjectDesc)){//单据头字段
						// Fields from several strategies of the same party are appended, so the
						// list can hold repeats; querySourceBills removes them with distinct.
						List<String> preFields = headMap.get(oppositeParty);
						if(preFields != null){
							preFields.addAll(fields);
						}else{
							headMap.put(oppositeParty, fields);
						}
					}else{//单据分录字段
						// Entry fields are rewritten into entry paths before being stored.
						fields = matchEntryFileds(oppositeParty,fields);
						List<String> preFields = entryMap.get(oppositeParty);
						if(preFields != null){
							preFields.addAll(fields);
						}else{
							entryMap.put(oppositeParty, fields);
						}
					}

				}
			}
		}
		allFields.add(headMap);
		allFields.add(entryMap);
		return allFields;
	}

	/**
	 * Turns bare field names into entry-qualified paths using the entity's metadata, inserting
	 * each parent entry's name once before its first field. Example: "amount" and "qty", both in
	 * "detailentry", give ["detailentry", "detailentry.amount", "detailentry.qty"]. Names not
	 * found in the metadata are dropped.
	 */
	public static List<String> matchEntryFileds(String entityType,List<String> fields){
		List<String> matchFields = new ArrayList<>(fields.size());
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		for (String field : fields) {
			IDataEntityProperty property = allFields.get(field);
			if(property!=null){
				String name = property.getParent().getName(); //父容器名称（分录名称）
				field=name.concat(".").concat(field);
				// The contains checks keep the list free of repeats while preserving first-seen
				// order.
				if(!matchFields.contains(name)){
					matchFields.add(name);
				}
				if(!matchFields.contains(field)){
					matchFields.add(field);
				}
			}
		}
		return matchFields;
	}

	public static Map<String, BigDecimal> queryBills(ExtendedDataEntity[] datas){
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			String typeName = bill.getDataEntityType().getName();
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(typeName);
			Set<String> entitySet = dataEntityType.getAllEntities().keySet();
			Iterator<String> iterator = entitySet.iterator();
			while(iterator.hasNext()){
				String entity = iterator.next();
				if(entity.equals(typeName)){
					continue;
				}
				DynamicObjectCollection collection = bill.getDynamicObjectCollection(entity);
				for (DynamicObject detail : collection) {
					detail.getString("id");
				}
			}
		}
		return null;
	}

}
