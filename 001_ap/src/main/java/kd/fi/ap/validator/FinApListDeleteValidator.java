/*
 * Calls getDataEntities, discards the result and adds no messages.
 */
package kd.fi.ap.validator;

import kd.bos.entity.validate.AbstractValidator;

public class FinApListDeleteValidator extends AbstractValidator{

	@Override
	public void validate() {
		this.getDataEntities();
	}
	
}
