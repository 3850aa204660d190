package com.alsalor.core;

import com.alsalor.base.security.tran.FilterTran;

/**
 * Parameters of a text search: texto, the paging and jconf for the answer, as FilterTran has them.
 */
public class SearchDTO extends FilterTran {
}
