/*
 * Contract for producing entry-level relations between two bill entities.
 */
package kd.fi.ap.business.invoicematch.botp;

import java.util.Set;

import kd.fi.ap.vo.Relation;

public interface IRelationConverter{
	
	Set<Relation> getRelations();
}
