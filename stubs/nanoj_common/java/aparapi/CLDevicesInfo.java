// Stand-in for the nanoj_common library's CLDevicesInfo, which cannot be had here: only the member
// SOFIHandler calls, handed on to Aparapi's OpenCL device list.
package nanoj_common.java.aparapi;

import com.aparapi.device.OpenCLDevice;

public class CLDevicesInfo {

    /** Global memory in bytes of the largest OpenCL device, 0 where there is none. */
    public static long getGlobalMemSize() {
        long memSize = 0;
        try {
            for (OpenCLDevice device : OpenCLDevice.listDevices(null)) {
                memSize = Math.max(memSize, device.getGlobalMemSize());
            }
        } catch (Throwable noOpenCL) {
            return 0;
        }
        return memSize;
    }
}
