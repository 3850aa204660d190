/*
 * Records user actions as ActionLog rows and reads them back filtered by the caller's permissions.
 * The asynchronous create uses config, the permission list and the EntityInfo annotation to decide
 * whether an action is logged. It then builds a readable message and persists the row in its own
 * transaction. The three finders collect the permission codes the session user may see and pass
 * that set to named queries; a root user gets every code.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ActionLog;
import com.alsalor.base.security.entities.PermissionGroup;
import com.alsalor.base.security.entities.PermissionList;
import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.GenericCont;
import com.alsalor.core.MyName;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.pagination.PaginateTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;
import com.alsalor.methodname.MethodName;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Id;
import javax.persistence.Query;

import org.apache.commons.lang3.reflect.FieldUtils;

@Stateless
@LocalBean
public class ActionLogCont extends GenericCont<ActionLog> {

	// Thread Local para cargar un objeto que representa una accion para
	// guardar en el log
	private static ThreadLocal<Object> referencedObjectAction = new ThreadLocal<>();

	/**
	 * Stores the object for the current thread only; each thread sees its own value.
	 */
	public static void setReferencedObjectAction(Object obj) {
		referencedObjectAction.set(obj);
	}

	public static Object getReferencedObjectAction() {
		return referencedObjectAction.get();
	}

	/**
	 * Sets the value to null instead of removing the entry; a thread that is reused without this
	 * call still returns the old object.
	 */
	public static void clearReferencedObjectAction() {
		referencedObjectAction.set(null);
	}

	public void create(ActionLog al) {
		em.persist(al);
	}

	/**
	 * Runs asynchronously in a new transaction, so a failure here does not roll back the caller's
	 * work. userLogged must be a User because it is cast for the root check, and a root user's
	 * actions are never logged.
	 */
	@Asynchronous
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void create(MethodName methodName, Object res, SessionUser userLogged) throws Ex {

		ActionLogConfig actionLogConfig = ServerConfigCont.read("actionlog", ActionLogConfig.class);

		if (userLogged != null && ((User) userLogged).isRoot()) {
			return;
		}

		// Exclusions are checked in this order: by permission name, then by a missing permission
		// or action, then by action code. Any match returns without logging.
		if (actionLogConfig.getExcludePermissions().contains(methodName.name())) {
			return;
		}

		PermissionObj permissionObj = PermissionList.get(methodName.name());

		if (permissionObj == null || permissionObj.getAction() == null) {
			return;
		}

		if (actionLogConfig.getExcludeActions().contains(permissionObj.getAction().getCode())) {
			return;
		}

		EntityInfo entityInfo = null;

		Class clazz = null;

		// The logged class comes from the permission when that class carries EntityInfo, and
		// otherwise from the result; when neither has the annotation, nothing is logged.
		if (permissionObj.getClazz() != null && permissionObj.getClazz().isAnnotationPresent(EntityInfo.class)) {
			clazz = permissionObj.getClazz();
			entityInfo = (EntityInfo) permissionObj.getClazz().getAnnotation(EntityInfo.class);
		} else {
			if (res == null || !res.getClass().isAnnotationPresent(EntityInfo.class)) {
				return;
			}
			clazz = res.getClass();
			entityInfo = res.getClass().getAnnotation(EntityInfo.class);
		}

		ActionLog actionLog = new ActionLog();

		if (userLogged != null) {
			actionLog.setUserId(userLogged.getId());
		}

		actionLog.setActionCode(permissionObj.getCode());

		// The id is read by reflection from the result's first @Id field. Any failure, including
		// an id that is not a Long, leaves objId null.
		Long objId = null;
		if (res != null) {
			try {
				Field[] fieldsWithAnnotation = FieldUtils.getFieldsWithAnnotation(res.getClass(), Id.class);
				if (fieldsWithAnnotation != null && fieldsWithAnnotation.length > 0) {
					if (!fieldsWithAnnotation[0].isAccessible()) {
						fieldsWithAnnotation[0].setAccessible(true);
					}
					objId = (Long) fieldsWithAnnotation[0].get(res);
				}
			} catch (Exception e) {
			}
		}

		actionLog.setObjId(objId);

		String userName = userLogged != null ? userLogged.getName() : "Usuario anónimo";

		StringBuilder sms = new StringBuilder(userName);

		if (clazz == null) {
			sms.append(" ").append(permissionObj.getAction().getTextPast());
		} else {
			actionLog.setClazz(clazz.getName());
			sms.append(" ").append(permissionObj.getAction().getTextPast());

			// A result that implements MyName adds its own name after the text from entityInfoEl.
			// Otherwise "un" or "una" is chosen from the entity's gender and followed by the
			// EntityInfo name.
			if (res != null && res instanceof MyName) {
				String myName = ((MyName) res).myName();
				sms.append(" ").append(entityInfoEl(entityInfo)).append(" ").append(myName);
			} else if (entityInfo.gender().isMale()) {
				sms.append(" ").append("un ").append(entityInfo.name());
			} else {
				sms.append(" ").append("una ").append(entityInfo.name());
			}

		}

		// Messages longer than 500 characters keep only their first 499. For example, 620
		// characters become 499, while a message of exactly 500 is kept whole.
		actionLog.setSms(sms.toString().substring(0, sms.length() > 500 ? 499 : sms.length()));

		actionLog.setTime(new Date());

		create(actionLog);

	}

	/**
	 * Pages the logs visible to the session user, who must be present. For 45 matching rows and a
	 * page size of 20, it returns pages = ceil(45/20) = 3 and count 45.
	 */
	public ResultPaginated findAll(PaginateTran paginateTran) throws Exception {
		User user = SessionManager.getUser();
		Set<Rol> roles = user.getRoles();
		Set<String> permissions = new HashSet<>();
		// Root gathers every permission of every group; any other user gets the union of the
		// permissions of their roles.
		if (user.isRoot()) {
			List<PermissionGroup> permissionGroups = PermissionList.permissions_groups;
			for (PermissionGroup permissionGroup : permissionGroups) {
				permissions.addAll(permissionGroup.getPermisosAsString());
			}
		} else {
			roles.stream().forEach(rol -> {
				permissions.addAll(rol.getPermissions());
			});

		}

		Query q = getEm().createNamedQuery("ActionLog.findIn.permissions");
		q.setFirstResult(paginateTran.getFirstResult());
		q.setMaxResults(paginateTran.getPageSize());
		q.setParameter("permissions", permissions);
		List resultList = q.getResultList();

		Query qCount = getEm().createNamedQuery("ActionLog.countBy.permissions");
		qCount.setParameter("permissions", permissions);
		long count = (long) qCount.getSingleResult();
		int paginas = (int) Math.ceil((double) count / paginateTran.getPageSize());

		ResultPaginated resultPaginated = new ResultPaginated();
		resultPaginated.setList(resultList);
		resultPaginated.setPages(paginas);
		resultPaginated.setCount(count);

		return resultPaginated;

	}

	@SuppressWarnings("unchecked")
	public List<ActionLog> findObjID(Long id) throws Exception {
		User user = SessionManager.getUser();
		Set<Rol> roles = user.getRoles();
		Set<String> permissions = new HashSet<>();
		if (user.isRoot()) {
			List<PermissionGroup> permissionGroups = PermissionList.permissions_groups;
			for (PermissionGroup permissionGroup : permissionGroups) {
				permissions.addAll(permissionGroup.getPermisosAsString());
			}
		} else {
			roles.stream().forEach(rol -> {
				permissions.addAll(rol.getPermissions());
			});

		}

		// Returns the logs for one object id, limited to the caller's permissions; all matches are
		// returned at once.
		Query q = getEm().createNamedQuery("ActionLog.find.objId");
		// TODO: Paginado
		q.setParameter("id", id);
		q.setParameter("permissions", permissions);
		List resultList = q.getResultList();

		return resultList;

	}

	@SuppressWarnings("unchecked")
	public List<ActionLog> findClazz(String clazz) throws Exception {
		User user = SessionManager.getUser();
		Set<Rol> roles = user.getRoles();
		Set<String> permissions = new HashSet<>();
		if (user.isRoot()) {
			List<PermissionGroup> permissionGroups = PermissionList.permissions_groups;
			for (PermissionGroup permissionGroup : permissionGroups) {
				permissions.addAll(permissionGroup.getPermisosAsString());
			}
		} else {
			roles.stream().forEach(rol -> {
				permissions.addAll(rol.getPermissions());
			});

		}

		Query q = getEm().createNamedQuery("ActionLog.find.clazz");
		// TODO: Paginado
		q.setParameter("clazz", "%." + clazz.toUpperCase());
		q.setParameter("permissions", permissions);
		List resultList = q.getResultList();

		return resultList;

	}

}
