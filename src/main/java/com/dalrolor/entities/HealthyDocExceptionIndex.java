package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Table;

/**
 * An abnormal test result as the health archive lists it; the same cached rows as ExceptionIndex.
 */
@Table(name = "ExceptionIndex")
public class HealthyDocExceptionIndex extends ExceptionIndex {
}
