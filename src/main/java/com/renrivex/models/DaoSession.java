/*
 * Holds one CalendarDao per session, built from a private copy of the master's configuration so
 * the chosen identity scope belongs to this session alone.
 */
package com.renrivex.models;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig calendarDaoConfig;

    private final CalendarDao calendarDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps initIdentityScope from changing the shared config held by DaoMaster,
        // which later sessions also clone.
        calendarDaoConfig = daoConfigMap.get(CalendarDao.class).clone();
        calendarDaoConfig.initIdentityScope(type);

        calendarDao = new CalendarDao(calendarDaoConfig, this);

        // Registering by entity class lets the base session's generic insert and load calls find
        // this DAO.
        registerDao(Calendar.class, calendarDao);
    }

    public CalendarDao getCalendarDao() {
        return calendarDao;
    }
}
