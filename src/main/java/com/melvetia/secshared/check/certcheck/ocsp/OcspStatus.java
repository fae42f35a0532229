/*
 * Carries the outcome of an OCSP check for one certificate: whether the issuer was available, the
 * revocation status when revoked, and the basic OCSP response. Fluent setters return this, so a
 * result can be built in one chained expression.
 */
package com.melvetia.secshared.check.certcheck.ocsp;

import lombok.Data;
import lombok.experimental.Accessors;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * The status of a certificate obtained from an OCSP responder.
 */
@Data
@Accessors(fluent = true, chain = true)
public class OcspStatus {

    /**
     * Built with default fields, so isActive is true and isRevoked is false; as a static field it
     * is one instance shared by all readers.
     */
    public static OcspStatus ACTIVE = new OcspStatus();

    private boolean isIssuerAvailable = true;

    private RevokedStatus revokedStatus;

    private BasicOCSPResp ocspResponse;

    public boolean isActive() {
        // Active needs both an available issuer and no revocation status, so an unavailable,
        // unrevoked issuer reports neither active nor revoked.
        return this.isIssuerAvailable && this.revokedStatus == null;
    }

    public boolean isRevoked() {
        return this.revokedStatus != null;
    }

    public boolean isIssuerAvailable() {
        return this.isIssuerAvailable;
    }

    public RevokedStatus revokedStatus() {
        return this.revokedStatus;
    }

    public BasicOCSPResp ocspResponse() {
        return this.ocspResponse;
    }

    public OcspStatus isIssuerAvailable(boolean isIssuerAvailable) {
        this.isIssuerAvailable = isIssuerAvailable;
        return this;
    }

    public OcspStatus revokedStatus(RevokedStatus revokedStatus) {
        this.revokedStatus = revokedStatus;
        return this;
    }

    public OcspStatus ocspResponse(BasicOCSPResp ocspResponse) {
        this.ocspResponse = ocspResponse;
        return this;
    }
}
