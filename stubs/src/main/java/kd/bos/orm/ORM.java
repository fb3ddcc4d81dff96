// Stand-in for the host platform: counts stored data entities.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return (algoKey, entityName, filters) -> DataStore.find(entityName, filters, null).size();
    }

    int count(String algoKey, String entityName, QFilter[] filters);
}
