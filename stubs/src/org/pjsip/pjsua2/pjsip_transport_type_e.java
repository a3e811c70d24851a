// Stand-in for the pjsua2 SIP engine: SIP transport kinds.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e { PJSIP_TRANSPORT_UDP, PJSIP_TRANSPORT_TCP, PJSIP_TRANSPORT_TLS }
