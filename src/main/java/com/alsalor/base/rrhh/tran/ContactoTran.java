/*
 * Transfer object carrying correo, tel1 and tel2 for a Contacto. faker() fills it with random test
 * values, and build(op) writes the three values onto the entity returned by getMe().
 */
package com.alsalor.base.rrhh.tran;

import com.alsalor.base.rrhh.entities.Contacto;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.Fakerizable;
import com.alsalor.core.GenericTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;

public class ContactoTran extends GenericTran<Contacto> implements Fakerizable {
	private String correo;

	private String tel1;

	private String tel2;

	private boolean ignoreInvalidCorreo = false;

	@Override
	public ContactoTran faker() {
		if (CoreGlobal.randomBoolean()) {
			setCorreo(CoreGlobal.faker.lorem().characters(15) + "@gmail.com");
		}
		if (CoreGlobal.randomBoolean()) {
			// digits(10) returns a ten-character numeric string, which fits the 255-character
			// limit on the entity.
			setTel1(CoreGlobal.faker.number().digits(10));
		}
		// Forces tel2 when neither correo nor tel1 is set, so a faked contact always has at least
		// one value. For example, if both earlier random draws are false, tel2 is filled
		// regardless of the third draw.
		if (CoreGlobal.randomBoolean() || (correo == null && tel1 == null)) {
			setTel2(CoreGlobal.faker.number().digits(10));
		}
		return this;
	}

	@Override
	public Contacto build(Op op) throws Ex, IllegalArgumentException, IllegalAccessException {
		Contacto res = getMe();
		// The id is copied only on CREATE; other operations keep whatever id getMe() returned.
		if (op == Op.CREATE) {
			res.setId(getId());
		}
		// Values are copied as they are, nulls included, so a null here clears that field on the
		// entity.
		res.setCorreo(correo);
		res.setTel1(tel1);
		res.setTel2(tel2);
		return res;
	}

	public boolean isIgnoreInvalidCorreo() {
		return ignoreInvalidCorreo;
	}

	public void setIgnoreInvalidCorreo(boolean ignoreInvalidCorreo) {
		this.ignoreInvalidCorreo = ignoreInvalidCorreo;
	}

	public String getCorreo() {
		return correo;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
	}

	public String getTel1() {
		return tel1;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public String getTel2() {
		return tel2;
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	@Override
	public String toString() {
		return "{" + "correo:" + correo + ", tel1:" + tel1 + ", tel2:" + tel2 + '}';
	}
}
