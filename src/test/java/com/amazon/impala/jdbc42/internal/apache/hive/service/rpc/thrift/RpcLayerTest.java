/*
 * Round-trips a TCloseImpalaOperationResp that carries a TDmlResult through the relocated
 * TBinaryProtocol over an in-memory buffer. The test checks that the generated classes write and
 * read the optional DML result and its per-partition row counts.
 */
package com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift;

import static org.junit.Assert.assertEquals;

import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TMemoryBuffer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The generated RPC classes, the project's own TDmlResult and the relocated Thrift library fit together.
 */
public class RpcLayerTest
{
    @Test
    public void closeImpalaOperationRespCarriesDmlResultOverTheWire() throws Exception
    {
        Map<String, Long> rowsModified = new HashMap<String, Long>();
        rowsModified.put("p=1", 3L);
        rowsModified.put("p=2", 4L);
        TDmlResult dml = new TDmlResult(rowsModified);
        // Setting this field marks it as set, so it is written and then compared by equals.
        dml.setNum_row_errors(0);
        TCloseImpalaOperationResp sent =
            new TCloseImpalaOperationResp(new TStatus(TStatusCode.SUCCESS_STATUS));
        sent.setDml_result(dml);

        // The same buffer is written and then read, so the read consumes exactly the bytes the
        // write appended.
        TMemoryBuffer buffer = new TMemoryBuffer(256);
        sent.write(new TBinaryProtocol(buffer));
        TCloseImpalaOperationResp received = new TCloseImpalaOperationResp();
        received.read(new TBinaryProtocol(buffer));

        // equals compares every field, including the map of rows modified.
        assertEquals(sent, received);
        assertEquals(Long.valueOf(4L), received.getDml_result().getRows_modified().get("p=2"));
    }
}
