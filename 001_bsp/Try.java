import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.data.RetryExecutor;
import java.sql.*;
public class Try {
  public static void main(String[] a) throws Exception {
    DataSourceCenter c = DataSourceCenter.getInstance();
    for (int i = 0; i < 3; i++) try (Connection conn = c.getDBDataSource("appdb").getConnection(); ResultSet rs = conn.createStatement().executeQuery("select database()")) { rs.next(); System.out.println(rs.getString(1)); }
    System.out.println(c.getRealServerDataSource("appdb").size() + " real pools");
    try { c.getDBDataSource("appdb-_-nosuch").getConnection(); } catch (SQLException e) { System.out.println("SQLException: " + e.getMessage()); }
    try { RetryExecutor.retry(() -> { throw new IllegalStateException("down"); }); } catch (IllegalStateException e) { System.out.println("retry threw: " + e.getMessage()); }
    System.exit(0);
  }
}
