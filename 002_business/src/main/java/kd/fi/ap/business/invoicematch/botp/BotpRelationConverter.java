/*
 * Fills the relation map from business-flow tracker links. It loads link-up or link-down nodes for
 * the given entries according to direction. Each node is wrapped in BFRowLink so both kinds expose
 * a row id and related nodes the same way. Every related row whose table belongs to
 * targetEntityKey is recorded under the starting entry id.
 */
package kd.fi.ap.business.invoicematch.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.ap.enums.EnumDirection;

import org.apache.commons.lang3.StringUtils;

public class BotpRelationConverter extends AbstractRelationConverter {
	
	/**
	 * Kept per instance and never cleared, so each getRelationMap call adds to earlier results and
	 * returns this same map.
	 */
	private final Map<Long,HashSet<Long>> map =  new HashMap<>(64);
	
	public BotpRelationConverter(String entityKey, String entryKey, String targetEntityKey,EnumDirection direction,Long[] entryIds) {
		super(entityKey, entryKey,targetEntityKey,direction,entryIds);
	}

	@Override
	public Map<Long,HashSet<Long>> getRelationMap() {
		List<BFRowLink> linkNodes = getBFTrackerResult();
		// Resolves each related row's main table id to its entity key.
		ConvertDataService reader = new ConvertDataService();
		for(BFRowLink linkNode : linkNodes) {
			BFRowId row = linkNode.getRowId();
			Long entryId = row.getEntryId();
			List<BFRowLink> relationNodes = linkNode.getAllRelationNodes();
			for(BFRowLink relationNode : relationNodes) {
				BFRowId srcRow = relationNode.getRowId();
				Long srcEntryId = srcRow.getEntryId();
				String entityName = reader.loadTableDefine(srcRow.getMainTableId()).getEntityKey();
				// Rows of any other entity are skipped. A starting entry with no target-entity
				// links never appears as a key.
				if(StringUtils.equals(entityName, targetEntityKey)) {
					// Example: entry 5 linked to target entries 9 and 10 ends as {5:[9,10]}. The
					// set is written back so that the first hit for an entry stores its new set.
					HashSet<Long> hashSet =  map.getOrDefault(entryId,new HashSet<Long>(64));
					hashSet.add(srcEntryId);
					map.put(entryId,hashSet);
				}
				
			}
		}
		return map;
	}
	
	private List<BFRowLink> getBFTrackerResult(){
		List<BFRowLink> bfRowLinks = new ArrayList<>(64);
		// Only UP loads link-up nodes. Any other value, null included, takes the link-down branch.
		if(EnumDirection.UP == direction) {
			List<BFRowLinkUpNode> nodes = BFTrackerServiceHelper.loadLinkUpNodes(entityKey,entryKey,entryIds);
			bfRowLinks = nodes.stream().map(BFRowLink::new).collect(Collectors.toList());
		}else {
			List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(entityKey,entryKey,entryIds);
			bfRowLinks = nodes.stream().map(BFRowLink::new).collect(Collectors.toList());
		}
		return bfRowLinks;
	}
	
	/**
	 * Holds exactly one node kind, since each constructor sets only its own field.
	 */
	static class BFRowLink{
		
		private BFRowLinkUpNode upNode;
		
		private BFRowLinkDownNode downNode;
		
		public BFRowLink(BFRowLinkUpNode upNode){
			this.upNode =  upNode;
		}
		
		public BFRowLink(BFRowLinkDownNode downNode){
			this.downNode = downNode;
		}
		
		/**
		 * Returns the row id of whichever node is set. The exception only fires if the wrapped
		 * node was null.
		 */
		public BFRowId getRowId(){
			if(upNode != null) {
				return upNode.getRowId();
			}else if(downNode != null) {
				return downNode.getRowId();
			}
			throw new KDException(new ErrorCode("DataSetBotpConverter", "upNode and downNode can't be both null..."));
		}
		
		/**
		 * Up nodes yield their source nodes and down nodes their child nodes, each rewrapped.
		 */
		public List<BFRowLink> getAllRelationNodes(){
			if(upNode != null) {
				return upNode.findAllSourceNodes().stream().map(BFRowLink::new).collect(Collectors.toList());
			}else if(downNode != null) {
				return downNode.findAllChildNodes().stream().map(BFRowLink::new).collect(Collectors.toList());
			}
			throw new KDException(new ErrorCode("DataSetBotpConverter", "upNode and downNode can't be both null..."));
		}
	}

}
