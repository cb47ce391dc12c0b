/*
 * Generic Dao for Session records with integer ids; it adds no operations.
 */
package com.weldedor.nanovisor.analytics;

import com.weldedor.common.ormlite.dao.Dao;
import com.weldedor.nanovisor.analytics.client.data.Session;

public interface ISessionDao extends Dao<Session, Integer>, IDao {

}
