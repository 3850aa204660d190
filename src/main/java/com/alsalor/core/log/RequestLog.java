/*
 * JPA entity for the request_log table in the logs schema. RequestLogFilter fills one per recorded
 * request with the method, path, query and header maps, the session user's id and the client
 * address. RequestLogCont persists it in a transaction of its own, and the filter then keeps the
 * stored instance as the "auditServ" request attribute for later code in the same request.
 */
package com.alsalor.core.log;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One audited request. The *Params fields hold JSON object texts, or null.
 */
@Entity
@Table(name = "request_log", schema = "logs")
@EntityInfo(gender = Gender.MALE,
        name = "registro de solicitud",
        namePlural = "registros de solicitudes")
public class RequestLog implements Serializable {

    /**
     * The provider generates this key under the AUTO strategy; it is null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Stored with time of day. The filter sets it to the moment the request passes through it, not
     * to the time the response is sent.
     */
    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    /**
     * Capped at 10 characters, which is enough for the standard verbs; the longest of these stored
     * here, DELETE, has 6 letters.
     */
    @Column(name = "method", length = 10)
    private String method;

    /**
     * Path as given by UriInfo.getPath, relative to the application's base URI. It is a text
     * column, so long paths are not cut.
     */
    @Column(name = "path", columnDefinition = "text")
    private String path;

    /**
     * Query parameters as a JSON object. Values under a masked name such as "password" are saved
     * as "***".
     */
    @Column(name = "query_params", columnDefinition = "text")
    private String queryParams;

    /**
     * Headers in the same JSON form, with Authorization and Cookie values replaced by "***".
     */
    @Column(name = "headers_params", columnDefinition = "text")
    private String headersParams;

    @Column(name = "json_params", columnDefinition = "text")
    private String jsonParams;

    @Column(name = "patch_params", columnDefinition = "text")
    private String patchParams;

    @Column(name = "form_params", columnDefinition = "text")
    private String formParams;

    /**
     * Set only when a session user was bound at the time the filter ran; anonymous requests leave
     * it null.
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * Client address taken from the RequestContext "ip" attribute, up to 100 characters; it is
     * null when no servlet request was available.
     */
    @Column(name = "ip", length = 100)
    private String ip;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(String queryParams) {
        this.queryParams = queryParams;
    }

    public String getHeadersParams() {
        return headersParams;
    }

    public void setHeadersParams(String headersParams) {
        this.headersParams = headersParams;
    }

    public String getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(String jsonParams) {
        this.jsonParams = jsonParams;
    }

    public String getPatchParams() {
        return patchParams;
    }

    public void setPatchParams(String patchParams) {
        this.patchParams = patchParams;
    }

    public String getFormParams() {
        return formParams;
    }

    public void setFormParams(String formParams) {
        this.formParams = formParams;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
