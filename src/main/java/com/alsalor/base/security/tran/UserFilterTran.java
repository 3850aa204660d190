package com.alsalor.base.security.tran;

/**
 * Query parameters of GET security/user/filtro: texto, jconf and the paging of FilterTran. Without
 * pageSize the whole list is answered.
 */
public class UserFilterTran extends FilterTran {

    public UserFilterTran() {
    }

}
