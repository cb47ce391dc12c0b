package com.weldedor.nanovisor.analytics;

import java.sql.SQLException;

/**
 * Storage table handle; clearTable reports how many rows were removed.
 */
public interface IDao {

    /** Clears table's content and returns the number of items which were deleted from the table */
    int clearTable() throws SQLException;

}
