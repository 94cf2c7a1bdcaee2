/*
 * Derives a deterministic name-based (MD5, version 3) UUID from a policy's serialized string, so
 * identical serializations always yield the same ID.
 */
package com.zenlavio.web.api.utils;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ApiUtils {

    /**
     * Compute an application/policy ID from the serialized policy.
     */
    public static UUID computeApplicationId(ApplicationPolicy policy) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            String serialized = IOUtils.serializeToString(policy);
            try {
                // writeUTF writes a two-byte length and modified UTF-8, and it throws when the
                // encoded form exceeds 65535 bytes.
                dos.writeUTF(serialized);
            } catch (UTFDataFormatException e) {
                // Too long for writeUTF: write a four-byte length and the UTF-8 bytes instead.
                byte[] bytes = serialized.getBytes(StandardCharsets.UTF_8);
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
        } finally {
            Closer.close(baos);
            Closer.close(dos);
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        return UUID.nameUUIDFromBytes(baos.toByteArray());
    }
}
