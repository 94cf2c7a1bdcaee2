package com.zenlavio.web.api.utils;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ApiUtils {

    /**
     * Compute an application/policy ID from the serialized policy.
     */
    public static UUID computeApplicationId(ApplicationPolicy policy) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // writeUTF adds a two-byte length prefix and throws if the encoded string exceeds
            // 65535 bytes.
            dos.writeUTF(IOUtils.serializeToString(policy));
        } finally {
            Closer.close(baos);
            Closer.close(dos);
        }
        // The same serialized policy always yields the same name-based (MD5) UUID.
        return UUID.nameUUIDFromBytes(baos.toByteArray());
    }
}
