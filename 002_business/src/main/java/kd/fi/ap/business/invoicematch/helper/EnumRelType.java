/*
 * Picks how the relation between neighbouring bills in a match chain is converted. The single BOTP
 * constant builds a BotpRelationConverter by reflection, passing on whatever arguments it
 * receives.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.ap.business.invoicematch.botp.BotpRelationConverter;
import kd.fi.ap.business.invoicematch.botp.IRelationConverter;

public enum EnumRelType {

	BOTP() {

		@Override
		public IRelationConverter getRelationConverter(Object... args) {
			try {
				// The constructor is looked up by the exact runtime class of each argument. A
				// boxed value passed for a primitive parameter, or a subclass of a declared type,
				// therefore fails with NoSuchMethodException. A null argument throws
				// NullPointerException in getClass, and that exception is not caught below.
				Class<?>[] parameterTypes = Stream.of(args).map(Object::getClass).toArray(Class[]::new);

				Constructor<BotpRelationConverter> constructor = BotpRelationConverter.class
						.getConstructor(parameterTypes);
				return constructor.newInstance(args);
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				// Every reflective failure, including an exception thrown inside the constructor,
				// is rethrown as a KDException with the INV-MATCH error code. The original
				// exception is kept as the cause.
				throw new KDException(e,
						new ErrorCode("INV-MATCH", ResManager.loadKDString("反射构造异常...", "EnumRelType_0", "fi-ap-business", new Object[0])));
			}
		}

	};
	public abstract IRelationConverter getRelationConverter(Object... args);

}
