package com.amazon.impala.hivecommon.emulation;

import com.amazon.impala.hivecommon.api.ZookeeperSettings;

import java.util.List;
import java.util.Stack;

/**
 * Emulates a dynamic discovery configuration for testing purposes
 */
public class ZookeeperEmulator {
  
  private static int s_callIdx = 0; 
  
  /**
   * @return a list of servers to try connecting to, in order
   */
  public static Stack<String> getEmulatedServers(ZookeeperSettings settings){
    
    // The test case index will be set to get to a specific position
    if (-1 != settings.m_zkTestingCallIdx){
      s_callIdx = settings.m_zkTestingCallIdx;
    }
    
    Integer hostIdx = settings.m_zkTestingCallIdxToHostIdx.get(s_callIdx);
    if (null == hostIdx){
      return null;
    }
    
    List<String> hostList = settings.m_zkTestingHostsList.get(hostIdx);
    if (null == hostList){
      return null;
    }
    
    ++s_callIdx;
    
    Stack<String> result = new Stack<String>();
    result.addAll(hostList);
    return result;
  }
}
