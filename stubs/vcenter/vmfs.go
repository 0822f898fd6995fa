// Block storage of the vCenter stand-in: the controller stand-in writes, beside each system's volume
// files in VCSIM_NFS_DIR, its LUN maps ("luns": serial, path, LUN id, vendor, igroup initiators) and
// volume sizes ("volumes"). A host's HBA rescan turns the LUNs mapped to its initiators into SCSI disks
// (sized by the LUN's file); VMFS datastores are made and expanded on those disks, and a VMFS rescan
// mounts them on every host that sees the disk. Datastore refreshes take the size of the volume (NFS)
// or the disk (VMFS).
package main

import (
	"encoding/hex"
	"fmt"
	"html"
	"os"
	"path/filepath"
	"regexp"
	"strconv"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

type sanLun struct {
	serial, vendor string
	id             int32
	size           int64
	initiators     []string
}

func naa(serial string) string { return "naa.600a0980" + hex.EncodeToString([]byte(serial)) }

// sanLuns reads the LUN maps of every system of the controller stand-in.
func sanLuns() []sanLun {
	dir := os.Getenv("VCSIM_NFS_DIR")
	entries, _ := os.ReadDir(dir)
	var out []sanLun
	for _, e := range entries {
		if !e.IsDir() { // the addresses are symbolic links to the systems
			continue
		}
		b, err := os.ReadFile(filepath.Join(dir, e.Name(), "luns"))
		if err != nil {
			continue
		}
		for _, line := range strings.Split(strings.TrimSpace(string(b)), "\n") {
			f := strings.Split(line, "\t")
			if len(f) < 5 {
				continue
			}
			fi, err := os.Stat(filepath.Join(dir, e.Name(), f[1]))
			if err != nil {
				continue
			}
			id, _ := strconv.Atoi(f[2])
			out = append(out, sanLun{serial: f[0], id: int32(id), vendor: f[3], size: fi.Size(), initiators: strings.Split(f[4], ",")})
		}
	}
	return out
}

// volumeSize is the size of the controller's volume behind an NFS export, or -1.
func volumeSize(remoteHost, remotePath string) int64 {
	b, err := os.ReadFile(filepath.Join(os.Getenv("VCSIM_NFS_DIR"), remoteHost, "volumes"))
	if err != nil {
		return -1
	}
	vol := strings.Split(strings.TrimPrefix(remotePath, "/vol/"), "/")[0]
	for _, line := range strings.Split(string(b), "\n") {
		if f := strings.Split(line, "\t"); len(f) == 2 && f[0] == vol {
			n, _ := strconv.ParseInt(f[1], 10, 64)
			return n
		}
	}
	return -1
}

// initiators of the host's iSCSI and FC adapters, each with the adapter's device.
func (s *HostStorageSystem) initiators() map[string]string {
	m := map[string]string{}
	for _, a := range s.StorageDeviceInfo.HostBusAdapter {
		switch hba := a.(type) {
		case *types.HostInternetScsiHba:
			m[hba.IScsiName] = hba.Device
		case *types.HostFibreChannelHba:
			m[fmt.Sprintf("%016x", uint64(hba.PortWorldWideName))] = hba.Device
		}
	}
	return m
}

// scan puts the mapped LUNs in the host's disks (and their paths), drops the unmapped ones and mounts
// the VMFS datastores found on its disks.
func (s *HostStorageSystem) scan() {
	inits := s.initiators()
	info := *s.StorageDeviceInfo
	var luns []types.BaseScsiLun
	for _, l := range info.ScsiLun {
		if !strings.HasPrefix(l.GetScsiLun().CanonicalName, "naa.600a0980") {
			luns = append(luns, l)
		}
	}
	mp := &types.HostMultipathInfo{}
	for _, l := range sanLuns() {
		dev := ""
		for _, i := range l.initiators {
			if d, ok := inits[strings.ToLower(strings.ReplaceAll(i, ":", ""))]; ok {
				dev = d
			} else if d, ok := inits[i]; ok {
				dev = d
			}
		}
		if dev == "" {
			continue
		}
		name := naa(l.serial)
		disk := &types.HostScsiDisk{ScsiLun: types.ScsiLun{HostDevice: types.HostDevice{DeviceName: "/vmfs/devices/disks/" + name, DeviceType: "disk"},
			Key: "key-vim.host.ScsiDisk-" + name, Uuid: "0200" + fmt.Sprintf("%04x", l.id) + name[4:] + "4c554e202020", CanonicalName: name,
			DisplayName: l.vendor + " Fibre Channel Disk (" + name + ")", LunType: "disk", Vendor: l.vendor, Model: "LUN", Revision: "820a",
			SerialNumber: l.serial, DurableName: &types.ScsiLunDurableName{Namespace: "NAA", NamespaceId: 5, Data: []byte(name[4:])},
			AlternateName:    []types.ScsiLunDurableName{{Namespace: "SERIALNUM", NamespaceId: 0, Data: []byte(l.serial)}},
			OperationalState: []string{"ok"}},
			Capacity: types.HostDiskDimensionsLba{BlockSize: 512, Block: l.size / 512}, DevicePath: "/vmfs/devices/disks/" + name,
			Ssd: types.NewBool(false), LocalDisk: types.NewBool(false)}
		luns = append(luns, disk)
		path := fmt.Sprintf("%s:C0:T0:L%d", dev, l.id)
		mp.Lun = append(mp.Lun, types.HostMultipathInfoLogicalUnit{Key: "key-vim.host.MultipathInfo.LogicalUnit-" + name, Id: disk.Uuid,
			Lun: disk.Key, Policy: &types.HostMultipathInfoLogicalUnitPolicy{Policy: "VMW_PSP_RR"},
			Path: []types.HostMultipathInfoPath{{Key: "key-vim.host.MultipathInfo.Path-" + path, Name: path, PathState: "active",
				State: "active", IsWorkingPath: types.NewBool(true), Adapter: "key-vim.host.InternetScsiHba-" + dev, Lun: "key-vim.host.MultipathInfo.LogicalUnit-" + name}}})
	}
	info.ScsiLun = luns
	info.MultipathInfo = mp
	s.StorageDeviceInfo = &info
	s.Host.Config.StorageDevice.ScsiLun = luns
	s.Host.Config.StorageDevice.MultipathInfo = mp
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		if v, ok := ds.Info.(*types.VmfsDatastoreInfo); ok && s.disk(v.Vmfs.Extent[0].DiskName) != nil {
			s.mountVmfs(ds)
		}
	}
}

func (s *HostStorageSystem) disk(name string) *types.HostScsiDisk {
	for _, l := range s.StorageDeviceInfo.ScsiLun {
		if d, ok := l.(*types.HostScsiDisk); ok && d.CanonicalName == name {
			return d
		}
	}
	return nil
}

// mountVmfs mounts the VMFS datastore on the host, unless it is mounted there already.
func (s *HostStorageSystem) mountVmfs(ds *simulator.Datastore) {
	for _, m := range ds.Host {
		if m.Key == s.Host.Self {
			return
		}
	}
	ds.Host = append(ds.Host, mount(s.Host))
	simulator.Map.AddReference(s.Host, &s.Host.Datastore, ds.Self)
	parentDatastores(s.Host, ds.Self, true)
	if hds, ok := simulator.Map.Get(*s.Host.ConfigManager.DatastoreSystem).(*HostDatastoreSystem); ok {
		hds.Datastore = append(hds.Datastore, ds.Self)
	}
	s.mountInfo(ds, true)
}

// mountInfo adds or removes the datastore's volume in the host's file system volumes.
func (s *HostStorageSystem) mountInfo(ds *simulator.Datastore, add bool) {
	v := ds.Info.(*types.VmfsDatastoreInfo).Vmfs
	fs := s.FileSystemVolumeInfo
	var keep []types.HostFileSystemMountInfo
	for _, m := range fs.MountInfo {
		if vv, ok := m.Volume.(*types.HostVmfsVolume); !ok || vv.Uuid != v.Uuid {
			keep = append(keep, m)
		}
	}
	if add {
		keep = append(keep, types.HostFileSystemMountInfo{MountInfo: types.HostMountInfo{Path: "/vmfs/volumes/" + v.Uuid,
			AccessMode: string(types.HostMountModeReadWrite), Mounted: types.NewBool(true), Accessible: types.NewBool(true)}, Volume: v})
	}
	fs.MountInfo = keep
	s.FileSystemVolumeInfo = fs
	if s.Host.Config != nil {
		s.Host.Config.FileSystemVolume = &fs
	}
}

func (s *HostStorageSystem) RescanAllHba(*types.RescanAllHba) soap.HasFault {
	s.scan()
	return &methods.RescanAllHbaBody{Res: &types.RescanAllHbaResponse{}}
}

func (s *HostStorageSystem) RescanHba(req *types.RescanHba) soap.HasFault {
	s.scan()
	return &methods.RescanHbaBody{Res: &types.RescanHbaResponse{}}
}

func (s *HostStorageSystem) RescanVmfs(*types.RescanVmfs) soap.HasFault {
	s.scan()
	return &methods.RescanVmfsBody{Res: &types.RescanVmfsResponse{}}
}

func (s *HostStorageSystem) RefreshStorageSystem(*types.RefreshStorageSystem) soap.HasFault {
	s.scan()
	return &methods.RefreshStorageSystemBody{Res: &types.RefreshStorageSystemResponse{}}
}

func (dss *HostDatastoreSystem) storage() *HostStorageSystem {
	return simulator.Map.Get(*dss.Host.ConfigManager.StorageSystem).(*HostStorageSystem)
}

// vmfsInUse tells the disks that hold a VMFS datastore.
func vmfsInUse() map[string]bool {
	used := map[string]bool{}
	for _, e := range simulator.Map.All("Datastore") {
		if v, ok := e.(*simulator.Datastore).Info.(*types.VmfsDatastoreInfo); ok {
			used[v.Vmfs.Extent[0].DiskName] = true
		}
	}
	return used
}

func (dss *HostDatastoreSystem) QueryAvailableDisksForVmfs(req *types.QueryAvailableDisksForVmfs) soap.HasFault {
	used := vmfsInUse()
	var out []types.HostScsiDisk
	for _, l := range dss.storage().StorageDeviceInfo.ScsiLun {
		if d, ok := l.(*types.HostScsiDisk); ok && strings.HasPrefix(d.CanonicalName, "naa.600a0980") && !used[d.CanonicalName] {
			out = append(out, *d)
		}
	}
	return &methods.QueryAvailableDisksForVmfsBody{Res: &types.QueryAvailableDisksForVmfsResponse{Returnval: out}}
}

func wholeDisk(d *types.HostScsiDisk) (types.HostDiskPartitionLayout, types.HostDiskPartitionSpec, types.HostDiskPartitionBlockRange) {
	total := d.Capacity
	r := types.HostDiskPartitionBlockRange{Partition: 1, Type: "vmfs", Start: types.HostDiskDimensionsLba{BlockSize: 512, Block: 128},
		End: types.HostDiskDimensionsLba{BlockSize: 512, Block: total.Block - 1}}
	spec := types.HostDiskPartitionSpec{TotalSectors: total.Block, Partition: []types.HostDiskPartitionAttributes{{Partition: 1,
		Type: "vmfs", StartSector: 128, EndSector: total.Block - 1}}}
	return types.HostDiskPartitionLayout{Total: &total, Partition: []types.HostDiskPartitionBlockRange{r}}, spec, r
}

func (dss *HostDatastoreSystem) QueryVmfsDatastoreCreateOptions(req *types.QueryVmfsDatastoreCreateOptions) soap.HasFault {
	body := &methods.QueryVmfsDatastoreCreateOptionsBody{}
	d := dss.storage().disk(filepath.Base(req.DevicePath))
	if d == nil {
		body.Fault_ = simulator.Fault(req.DevicePath, &types.NotFound{})
		return body
	}
	layout, spec, r := wholeDisk(d)
	body.Res = &types.QueryVmfsDatastoreCreateOptionsResponse{Returnval: []types.VmfsDatastoreOption{{
		Info: &types.VmfsDatastoreSingleExtentOption{VmfsDatastoreBaseOption: types.VmfsDatastoreBaseOption{Layout: layout}, VmfsExtent: r},
		Spec: &types.VmfsDatastoreCreateSpec{VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: d.Uuid}, Partition: spec,
			Vmfs: types.HostVmfsSpec{Extent: types.HostScsiDiskPartition{DiskName: d.CanonicalName, Partition: 1}, MajorVersion: 5}}}}}
	return body
}

// CreateVmfsDatastore makes the datastore on the disk named by the spec's extent (a directory of the
// stand-in backs it) and mounts it on the host.
func (dss *HostDatastoreSystem) CreateVmfsDatastore(ctx *simulator.Context, req *types.CreateVmfsDatastore) soap.HasFault {
	body := &methods.CreateVmfsDatastoreBody{}
	ss := dss.storage()
	d := ss.disk(req.Spec.Vmfs.Extent.DiskName)
	if d == nil {
		body.Fault_ = simulator.Fault(req.Spec.Vmfs.Extent.DiskName, &types.NotFound{})
		return body
	}
	if vmfsInUse()[d.CanonicalName] {
		body.Fault_ = simulator.Fault("disk in use", &types.ResourceInUse{Name: d.CanonicalName})
		return body
	}
	base := os.Getenv("VCSIM_DIR")
	if base == "" {
		base = os.TempDir()
	}
	uuid := fmt.Sprintf("%08x-%s", len(simulator.Map.All("Datastore")), d.CanonicalName[len(d.CanonicalName)-20:])
	dir := filepath.Join(base, "vmfs", uuid)
	if err := os.MkdirAll(dir, 0755); err != nil {
		body.Fault_ = simulator.Fault(err.Error(), &types.HostConfigFault{})
		return body
	}
	r := dss.HostDatastoreSystem.CreateLocalDatastore(ctx, &types.CreateLocalDatastore{Name: req.Spec.Vmfs.VolumeName, Path: dir}).(*methods.CreateLocalDatastoreBody)
	if r.Res == nil {
		body.Fault_ = r.Fault_
		return body
	}
	ds := simulator.Map.Get(r.Res.Returnval).(*simulator.Datastore)
	size := d.Capacity.Block * 512
	major := req.Spec.Vmfs.MajorVersion
	ds.Info = &types.VmfsDatastoreInfo{DatastoreInfo: *ds.Info.GetDatastoreInfo(),
		Vmfs: &types.HostVmfsVolume{HostFileSystemVolume: types.HostFileSystemVolume{Type: "VMFS", Name: req.Spec.Vmfs.VolumeName, Capacity: size},
			BlockSizeMb: 1, MaxBlocks: 63963136, MajorVersion: major, Version: fmt.Sprintf("%d.60", major), Uuid: uuid,
			Extent: []types.HostScsiDiskPartition{req.Spec.Vmfs.Extent}}}
	ds.Summary.Type = "VMFS"
	ds.Summary.MultipleHostAccess = types.NewBool(true)
	sizeVmfs(ds)
	ss.mountInfo(ds, true)
	body.Res = &types.CreateVmfsDatastoreResponse{Returnval: ds.Self}
	return body
}

func dirUsed(dir string) int64 {
	var used int64
	_ = filepath.Walk(dir, func(_ string, fi os.FileInfo, err error) error {
		if err == nil && !fi.IsDir() {
			used += fi.Size()
		}
		return nil
	})
	return used
}

// sizeVmfs sets a VMFS datastore's capacity to its volume's, and its free space to what its files leave.
func sizeVmfs(ds *simulator.Datastore) {
	info := ds.Info.(*types.VmfsDatastoreInfo)
	used := dirUsed(info.Url)
	ds.Summary.Capacity = info.Vmfs.Capacity
	ds.Summary.FreeSpace = info.Vmfs.Capacity - used
	info.FreeSpace = ds.Summary.FreeSpace
	info.MaxFileSize = info.FreeSpace
}

func (dss *HostDatastoreSystem) vmfs(ref types.ManagedObjectReference) (*simulator.Datastore, *types.HostScsiDisk) {
	ds, ok := simulator.Map.Get(ref).(*simulator.Datastore)
	if !ok {
		return nil, nil
	}
	v, ok := ds.Info.(*types.VmfsDatastoreInfo)
	if !ok {
		return nil, nil
	}
	return ds, dss.storage().disk(v.Vmfs.Extent[0].DiskName)
}

// QueryVmfsDatastoreExpandOptions offers growing the VMFS over its disk when the disk got larger.
func (dss *HostDatastoreSystem) QueryVmfsDatastoreExpandOptions(req *types.QueryVmfsDatastoreExpandOptions) soap.HasFault {
	body := &methods.QueryVmfsDatastoreExpandOptionsBody{Res: &types.QueryVmfsDatastoreExpandOptionsResponse{}}
	ds, d := dss.vmfs(req.Datastore)
	if ds == nil || d == nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", &types.NotFound{})
		return body
	}
	v := ds.Info.(*types.VmfsDatastoreInfo).Vmfs
	if d.Capacity.Block*512 > v.Capacity {
		layout, spec, r := wholeDisk(d)
		body.Res.Returnval = []types.VmfsDatastoreOption{{
			Info: &types.VmfsDatastoreSingleExtentOption{VmfsDatastoreBaseOption: types.VmfsDatastoreBaseOption{Layout: layout}, VmfsExtent: r},
			Spec: &types.VmfsDatastoreExpandSpec{VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: d.Uuid}, Partition: spec, Extent: v.Extent[0]}}}
	}
	return body
}

func (dss *HostDatastoreSystem) ExpandVmfsDatastore(req *types.ExpandVmfsDatastore) soap.HasFault {
	body := &methods.ExpandVmfsDatastoreBody{}
	ds, d := dss.vmfs(req.Datastore)
	if ds == nil || d == nil || req.Spec.Extent.DiskName != d.CanonicalName || len(req.Spec.Partition.Partition) == 0 {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	end := req.Spec.Partition.Partition[0].EndSector
	if end >= d.Capacity.Block {
		body.Fault_ = simulator.Fault("partition past the disk's end", &types.InvalidArgument{InvalidProperty: "spec.partition"})
		return body
	}
	ds.Info.(*types.VmfsDatastoreInfo).Vmfs.Capacity = (end + 1) * 512
	sizeVmfs(ds)
	body.Res = &types.ExpandVmfsDatastoreResponse{Returnval: ds.Self}
	return body
}

// afterRefresh sizes a refreshed datastore: an NFS one as its controller volume, a VMFS one as its volume.
func afterRefresh(ref types.ManagedObjectReference) {
	ds, ok := simulator.Map.Get(ref).(*simulator.Datastore)
	if !ok {
		return
	}
	switch info := ds.Info.(type) {
	case *types.VmfsDatastoreInfo:
		sizeVmfs(ds)
	case *types.NasDatastoreInfo:
		if size := volumeSize(info.Nas.RemoteHost, info.Nas.RemotePath); size > 0 {
			used := dirUsed(info.Url)
			ds.Summary.Capacity, ds.Summary.FreeSpace, info.Nas.Capacity = size, size-used, size
			info.FreeSpace, info.MaxFileSize = ds.Summary.FreeSpace, ds.Summary.FreeSpace
		}
	}
}

var refreshThis = regexp.MustCompile(`<(?:[\w-]+:)?_this[^>]*>([^<]+)</`)

var durableData = regexp.MustCompile(`(</namespace><namespaceId>\d+</namespaceId>)<data>([^<]*)</data>`)

// byteArrays writes a durable name's data as the API has it: one data element for each byte.
func byteArrays(b []byte) []byte {
	return durableData.ReplaceAllFunc(b, func(m []byte) []byte {
		g := durableData.FindSubmatch(m)
		out := append([]byte{}, g[1]...)
		for _, c := range []byte(html.UnescapeString(string(g[2]))) {
			out = append(out, fmt.Sprintf("<data>%d</data>", int8(c))...)
		}
		return out
	})
}

// vmfsUnmounted drops a removed VMFS datastore from the host's file system volumes.
func vmfsUnmounted(h *mo.HostSystem, ds *simulator.Datastore) {
	if _, ok := ds.Info.(*types.VmfsDatastoreInfo); ok {
		if s, ok := simulator.Map.Get(*h.ConfigManager.StorageSystem).(*HostStorageSystem); ok {
			s.mountInfo(ds, false)
		}
	}
}
