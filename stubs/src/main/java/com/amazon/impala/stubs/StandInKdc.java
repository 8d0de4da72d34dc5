// Stands in for a Kerberos KDC (an outside host), not a real deployment's: Apache Kerby's SimpleKdcServer on 127.0.0.1
// (TCP only) with the realm EXAMPLE.TEST, a user alice@EXAMPLE.TEST and the stand-in server's principal
// impala/localhost@EXAMPLE.TEST. It writes into its folder what a client and the server need: krb5.conf (no default
// realm; localhost maps to EXAMPLE.TEST), the keytabs alice.keytab and impala.keytab, jaas.conf (the "Client" entry that
// logs alice in from her keytab) and krb5cc (a ticket cache holding alice's ticket-granting ticket).
package com.amazon.impala.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;

/**
 * A KDC on loopback. For a try: {@code java -cp stubs/target/impala-stand-in-server.jar
 * com.amazon.impala.stubs.StandInKdc target/kerberos}; the tests start it in-process.
 */
public final class StandInKdc implements AutoCloseable {

    /** The realm. */
    public static final String REALM = "EXAMPLE.TEST";

    /** The user, whose key is in alice.keytab and whose ticket is in krb5cc. */
    public static final String USER = "alice@" + REALM;

    /** The stand-in server's principal, whose key is in impala.keytab. */
    public static final String SERVICE = "impala/localhost@" + REALM;

    private final File m_dir;
    private SimpleKdcServer m_kdc;

    /**
     * Creates a KDC that keeps its files in the folder.
     *
     * @param dir the folder, made when missing.
     */
    public StandInKdc(File dir) {
        m_dir = dir.getAbsoluteFile();
    }

    /**
     * Starts the KDC on a free port and writes its files.
     *
     * @throws KrbException when the KDC can't start.
     * @throws IOException when the files can't be written.
     */
    public synchronized void start() throws KrbException, IOException {
        Files.createDirectories(m_dir.toPath());
        for (File old : m_dir.listFiles((dir, name) -> name.endsWith(".keytab"))) {
            Files.delete(old.toPath());
        }
        m_kdc = new SimpleKdcServer();
        m_kdc.setWorkDir(m_dir);
        m_kdc.setKdcHost("127.0.0.1");
        m_kdc.setKdcRealm(REALM);
        m_kdc.setAllowUdp(false);
        m_kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        m_kdc.init();
        m_kdc.start();
        File userKeytab = addPrincipal(USER);
        addPrincipal(SERVICE);
        Files.write(file("krb5.conf").toPath(), ("[libdefaults]\n"
            + "    dns_lookup_realm = false\n"
            + "    dns_lookup_kdc = false\n"
            + "    dns_canonicalize_hostname = false\n"
            + "    udp_preference_limit = 1\n"
            + "[realms]\n"
            + "    " + REALM + " = {\n"
            + "        kdc = 127.0.0.1:" + m_kdc.getKdcTcpPort() + "\n"
            + "    }\n"
            + "[domain_realm]\n"
            + "    localhost = " + REALM + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(file("jaas.conf").toPath(), ("Client {\n"
            + "    com.sun.security.auth.module.Krb5LoginModule required\n"
            + "    useKeyTab=true keyTab=\"" + userKeytab.getPath().replace("\\", "/") + "\" principal=\"" + USER + "\"\n"
            + "    storeKey=false doNotPrompt=true;\n"
            + "};\n").getBytes(StandardCharsets.UTF_8));
        KrbClient client = m_kdc.getKrbClient();
        client.storeTicket(client.requestTgt(USER, userKeytab), file("krb5cc"));
    }

    /**
     * Creates a principal with a random key and writes its keytab into the folder.
     *
     * @param principal the principal, name[/instance]@REALM.
     * @return the keytab, named after the principal's first part (impala/localhost@... gives impala.keytab); a
     *         second principal with the same first part gets "_" and its instance appended.
     * @throws KrbException when the KDC refuses it.
     */
    public synchronized File addPrincipal(String principal) throws KrbException {
        String[] parts = principal.split("[/@]");
        File keytab = file(parts[0] + ".keytab");
        if (keytab.exists()) {
            keytab = file(parts[0] + "_" + parts[1] + ".keytab");
        }
        m_kdc.createPrincipal(principal);
        m_kdc.exportPrincipal(principal, keytab);
        return keytab;
    }

    /**
     * A file in the KDC's folder.
     *
     * @param name krb5.conf, jaas.conf, krb5cc or a keytab's name.
     * @return the file.
     */
    public File file(String name) {
        return new File(m_dir, name);
    }

    /** Stops the KDC. */
    @Override
    public synchronized void close() throws KrbException {
        if (null != m_kdc) {
            m_kdc.stop();
            m_kdc = null;
        }
    }

    /**
     * Starts the KDC and serves until the process ends.
     *
     * @param args the folder for its files; default target/kerberos.
     * @throws Exception when it can't start.
     */
    public static void main(String[] args) throws Exception {
        StandInKdc kdc = new StandInKdc(new File((0 < args.length) ? args[0] : "target/kerberos"));
        kdc.start();
        System.out.println("Stand-in KDC for " + REALM + " on 127.0.0.1:" + kdc.m_kdc.getKdcTcpPort()
            + "; krb5.conf, jaas.conf, krb5cc (" + USER + "), alice.keytab and impala.keytab (" + SERVICE + ") in "
            + kdc.m_dir);
        Thread.currentThread().join();
    }
}
