// Stand-in for the base class of the timer library: a scheduled bean implements timeOut.
package com.eltebex.timers.cont;

import javax.ejb.Timer;

public abstract class GenericScheduler {

    public abstract void timeOut(Timer t) throws Exception;
}
