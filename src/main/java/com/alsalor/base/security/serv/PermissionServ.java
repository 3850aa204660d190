/*
 * Exposes two read-only endpoints that return fixed permission lists held in static fields of
 * PermissionList. Each one first calls SecurityM.testPermitted with its own permission name, then
 * serializes its list with JConfUtils.gen, and the jconf query value chooses which attributes
 * appear.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.security.entities.PermissionList;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

import java.lang.reflect.InvocationTargetException;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@RequestScoped
@Path("security/permission")
public class PermissionServ {

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public String get(@QueryParam("jconf") String jconf) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, Exception {
		SecurityM.testPermitted("PERMISSION_LIST");

		return JConfUtils.gen(PermissionList.permissions, jconf);
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON , "text/csv"})
	@Path("group")
	public String getGroup(@QueryParam("jconf") String jconf) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, Exception {
		// Group listing is guarded by USERGROUP_LIST, not PERMISSION_LIST, and this path also
		// declares text/csv as a produced type.
		SecurityM.testPermitted("USERGROUP_LIST");

		return JConfUtils.gen(PermissionList.permissions_groups, jconf);
	}

}
