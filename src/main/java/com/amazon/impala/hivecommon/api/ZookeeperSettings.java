package com.amazon.impala.hivecommon.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the ZooKeeper service discovery emulation used in testing.
 */
public class ZookeeperSettings
{
    /** Whether the servers are taken from the emulation instead of ZooKeeper. */
    public boolean m_zkTestingEnabled = false;

    /** The call index to start the emulation at, or -1 to go on from the last call. */
    public int m_zkTestingCallIdx = -1;

    /** For each call index, the index of the host list the emulation returns. */
    public Map<Integer, Integer> m_zkTestingCallIdxToHostIdx = new HashMap<Integer, Integer>();

    /** The host lists ("host:port" entries) by index. */
    public Map<Integer, List<String>> m_zkTestingHostsList = new HashMap<Integer, List<String>>();
}
