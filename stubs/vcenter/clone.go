// The vCenter stand-in's CloneVM_Task leaves its source as it was: the simulator builds the clone
// from the source's own device objects and renames their disk files, so without this the source's
// disks would afterwards name the clone's files.
package main

import (
	"bytes"
	"io"
	"net/http"
	"regexp"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
	"github.com/vmware/govmomi/vim25/xml"
)

var cloneThis = regexp.MustCompile(`<(?:[\w-]+:)?_this[^>]*>([^<]+)<`)

// keepCloneSource hands CloneVM_Task a copy of the source's devices and gives the source its own back.
func keepCloneSource(h http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if r.Method != http.MethodPost {
			h.ServeHTTP(w, r)
			return
		}
		req, _ := io.ReadAll(r.Body)
		r.Body = io.NopCloser(bytes.NewReader(req))
		m, this := bodyMethod.FindSubmatch(req), cloneThis.FindSubmatch(req)
		if m == nil || string(m[1]) != "CloneVM_Task" || this == nil {
			h.ServeHTTP(w, r)
			return
		}
		vm, ok := simulator.Map.Get(types.ManagedObjectReference{Type: "VirtualMachine", Value: string(this[1])}).(*simulator.VirtualMachine)
		if !ok || vm.Config == nil {
			h.ServeHTTP(w, r)
			return
		}
		var own []types.BaseVirtualDevice
		simulator.Map.WithLock(vm, func() {
			own = vm.Config.Hardware.Device
			vm.Config.Hardware.Device = copyDevices(own)
		})
		defer simulator.Map.WithLock(vm, func() { vm.Config.Hardware.Device = own })
		h.ServeHTTP(w, r)
	})
}

// copyDevices copies devices through their XML form.
func copyDevices(devices []types.BaseVirtualDevice) []types.BaseVirtualDevice {
	b, err := xml.Marshal(types.VirtualHardware{Device: devices})
	if err != nil {
		return devices
	}
	var hw types.VirtualHardware
	dec := xml.NewDecoder(bytes.NewReader(b))
	dec.TypeFunc = types.TypeFunc()
	if dec.Decode(&hw) != nil {
		return devices
	}
	return hw.Device
}
