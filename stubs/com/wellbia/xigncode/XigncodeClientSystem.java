// Stand-in for the anti-cheat engine's callback type: the engine reports through it.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String action);

        void OnLog(String logMsg);

        int SendPacket(byte[] data);
    }
}
