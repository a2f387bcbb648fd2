/*
 * Stand-in for the application framework's bean lookup (com.adventnet.mfw.bean.BeanUtil): hands out the
 * services the code asks for by name, "Persistence" (the persistence replacement's PersistenceImpl) and
 * "Scheduler" (the task engine's SchedulerBean).
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.taskengine.SchedulerBean;

public final class BeanUtil {

    private static final Persistence PERSISTENCE = new PersistenceImpl();

    private BeanUtil() {
    }

    /**
     * The service registered under the name; an exception for a name no service has.
     */
    public static Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) {
            return PERSISTENCE;
        }
        if ("Scheduler".equals(beanName)) {
            return SchedulerBean.getInstance();
        }
        throw new Exception("No bean named " + beanName);
    }
}
