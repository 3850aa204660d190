/*
 * Transfer object grouping a PersonaTran with a UserTran so both travel together; it extends the
 * raw GenericTran type.
 */
package com.alsalor.base.rrhh.tran;

import com.alsalor.base.security.tran.UserTran;
import com.alsalor.core.GenericTran;

public class PersonaUserTran extends GenericTran {

	private PersonaTran persona;

	private UserTran user;

	public PersonaTran getPersona() {
		return persona;
	}

	public void setPersona(PersonaTran persona) {
		this.persona = persona;
	}

	public UserTran getUser() {
		return user;
	}

	public void setUser(UserTran user) {
		this.user = user;
	}

}
