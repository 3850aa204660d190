/*
 * Gives a Boolean custom value for a Contenido: whether FileUtils finds a file for its id.
 */
package com.alsalor.base.contenido.extras;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.core.util.FileUtils;
import com.alsalor.jconf.JConfCustomValue;

public class FileCustExist implements JConfCustomValue<Boolean, Contenido> {

	@Override
	public Boolean getValue(Contenido t, String property) {
		try {
			return FileUtils.exist(t.getId());
		} catch (final Exception ex) {
			return false;
		}
	}

	@Override
	public Class getReturnClass() {
		return Boolean.class;
	}

}
