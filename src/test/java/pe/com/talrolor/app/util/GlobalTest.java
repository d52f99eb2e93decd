package pe.com.talrolor.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalTest {

    @Test
    public void addressesFollowTheServerHost() {
        assertEquals(System.getProperty("talrolor.server.host", "127.0.0.1"), Global.globalIP);
        assertEquals(Global.globalIP, Global.localIP);
        assertEquals(Global.globalIP, Global.cofesaIP);
        assertEquals("http://" + Global.globalIP + ":8082/apiperu/api/", Global.apiPeruURL);
        // cofesaIP is a shared static, so it is changed only inside try and restored in finally
        // for the other tests in the JVM.
        String saved = Global.cofesaIP;
        try {
            Global.cofesaIP = "lan-server";
            // The getters read cofesaIP at call time, so every address follows lan-server. The
            // data center uses port 8804 and the others use 8082.
            assertEquals("http://lan-server:8082/gallery", Global.getGalleryURL());
            assertEquals("http://lan-server:8082/app.php?", Global.getDataSourcerServer());
            assertEquals("http://lan-server:8804", Global.getDataCenterServer());
        } finally {
            Global.cofesaIP = saved;
        }
    }
}
