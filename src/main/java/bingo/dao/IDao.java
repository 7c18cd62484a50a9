package bingo.dao;

import java.util.List;
import java.util.Map;

/**
 * Data access handed in by the application that uses the library: runs the named query (e.g.
 * "security.getAllUserRoles") with named parameters and maps each row to the given type.
 */
public interface IDao {

	<T> List<T> queryForList(Class<T> type, String sqlId, Map<String, Object> params);

}
