// Replaces the data-access framework's common query type: what SelectQueryImpl, UnionQueryImpl and a
// DerivedTable's sub-query share, so one SQL generator and one executor take any of them.
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable, Cloneable {
}
