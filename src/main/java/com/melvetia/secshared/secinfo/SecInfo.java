package com.melvetia.secshared.secinfo;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.SecKey;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The certificates and keys found in one source.
 */
@Data
@Accessors(fluent = true, chain = true)
public class SecInfo {
    private Source source;
    private List<Cert> certs = new ArrayList<>();
    private List<SecKey> secKeys = new ArrayList<>();

    /**
     * The certificates followed by the keys.
     */
    public List<CryptoItem> cryptoItems() {
        List<CryptoItem> items = new ArrayList<>(certs);
        items.addAll(secKeys);
        return items;
    }
}
