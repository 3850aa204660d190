/*
 * A stateless local controller for Test entities whose create, update and remove all refuse to
 * run.
 */
package com.alsalor.base.test.cont;

import com.alsalor.base.test.entities.Test;
import com.alsalor.base.test.tran.TestTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.logicalremove.RemoveTran;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@LocalBean
@Stateless
public class TestCont extends GenericContTran<Test, TestTran> {

    /**
     * All three overrides throw UnsupportedOperationException. Only behaviour inherited from
     * GenericContTran still works.
     */
    @Override
    public Test create(TestTran tran) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Test update(TestTran tran) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Test remove(RemoveTran tran) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
