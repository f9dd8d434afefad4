/*
 * Lookup contract for VDI endpoints keyed by their VDI identification attribute, together with the
 * event object that is posted when an endpoint's connection state changes.
 */
package com.evvirex.vdi.vcenter;

public interface EndpointRepository {

    boolean isEpConnected(String vdiAttribute);

    /**
     * Returns a boxed Integer so that a missing endpoint can be reported as null.
     */
    Integer getEPIdByIdentificationAttribute(String attribute);


    /**
     * Event payload whose fields are set only in the constructor and exposed only through getters,
     * so its values never change after posting.
     */
    public static class EndpointConnectionStatusUpdate {

        private int epId;
        private String vdiIdentificationAttribute;
        private boolean connected;

        public EndpointConnectionStatusUpdate(int epId, String vdiIdentificationAttribute, boolean connected) {
            this.epId                           = epId;
            this.vdiIdentificationAttribute     = vdiIdentificationAttribute;
            this.connected                      = connected;
        }


        public int getEpId() {
            return epId;
        }

        public String getVdiIdentificationAttribute() {
            return vdiIdentificationAttribute;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public String toString() {
            return "EndpointConnectionStatusUpdate{" +
                    "epId=" + epId +
                    ", vdiIdentificationAttribute='" + vdiIdentificationAttribute + '\'' +
                    ", connected=" + connected +
                    '}';
        }

    }
}
