/*
 * Turns a map of related entry ids into Relation objects between two entities. Subclasses supply
 * the map through getRelationMap. The fields set by the constructor give each relation its entity
 * keys and direction.
 */
package kd.fi.ap.business.invoicematch.botp;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.Relation;

public abstract class  AbstractRelationConverter implements IRelationConverter{
	protected String entityKey;
	protected String entryKey;
	protected String targetEntityKey;
	protected EnumDirection direction;
	/**
	 * Entry ids of the starting entity whose relations are looked up.
	 */
	protected Long[] entryIds;

	public AbstractRelationConverter(String entityKey, String entryKey, String targetEntityKey,EnumDirection direction,Long[] entryIds) {
		this.entityKey = entityKey;
		this.entryKey = entryKey;
		this.targetEntityKey = targetEntityKey;
		this.direction = direction;
		this.entryIds = entryIds;
	}

	@Override
	public Set<Relation> getRelations(){
		Set<Relation> relations = new HashSet<>(64);
		Map<Long, HashSet<Long>> relationMap  = getRelationMap();
		Set<Entry<Long, HashSet<Long>>> entrySet = relationMap.entrySet();
		for(Entry<Long, HashSet<Long>> entry : entrySet) {
			HashSet<Long> value = entry.getValue();
			for (Long targetEntryId : value) {
				relations.add(new Relation(entityKey,entry.getKey(),targetEntityKey,targetEntryId,direction.name()));
			}
		}
		return relations;
	}
	
	protected abstract Map<Long, HashSet<Long>> getRelationMap();
}
