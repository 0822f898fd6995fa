// Additions to the vCenter stand-in for datastore provisioning: vCenter's own extension tasks
// (TaskManager.CreateTask, Task.SetTaskState / UpdateProgress), NFS mounts that back a datastore
// with a directory and are shared by every host mounting the same export, RemoveDatastore, and the
// attribute order of real vCenter answers (type before xsi:type on object references).
package main

import (
	"bytes"
	"html"
	"io"
	"net/http"
	"net/http/httptest"
	"os"
	"path"
	"path/filepath"
	"reflect"
	"regexp"
	"strings"
	"sync"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// TaskManager adds CreateTask (tasks of extensions) to the simulator's.
type TaskManager struct {
	simulator.TaskManager
}

// Lock and Unlock keep the simulator from holding the embedded mutex around CreateTask, which
// registers the new task (and so takes that mutex in PutObject).
func (m *TaskManager) Lock()   {}
func (m *TaskManager) Unlock() {}

// extTask is a task made by CreateTask; its creator drives its state and progress.
type extTask struct {
	mo.Task
}

func (m *TaskManager) CreateTask(req *types.CreateTask) soap.HasFault {
	t := &extTask{}
	t.Self = types.ManagedObjectReference{Type: "Task", Value: "task-ext-" + time.Now().Format("150405.000000000")}
	t.Info = types.TaskInfo{Key: t.Self.Value, Task: t.Self, Name: req.TaskTypeId, DescriptionId: req.TaskTypeId,
		Entity: &req.Obj, EntityName: req.Obj.Value, Reason: &types.TaskReasonUser{UserName: req.InitiatedBy},
		QueueTime: time.Now(), State: types.TaskInfoStateQueued, Cancelable: req.Cancelable}
	simulator.Map.Put(t)
	return &methods.CreateTaskBody{Res: &types.CreateTaskResponse{Returnval: t.Info}}
}

func (t *extTask) SetTaskState(req *types.SetTaskState) soap.HasFault {
	changes := []types.PropertyChange{{Name: "info.state", Val: req.State}, {Name: "info.result", Val: req.Result}}
	if req.Fault != nil {
		changes = append(changes, types.PropertyChange{Name: "info.error", Val: req.Fault})
	}
	if req.State == types.TaskInfoStateRunning {
		changes = append(changes, types.PropertyChange{Name: "info.startTime", Val: time.Now()})
	} else if req.State != types.TaskInfoStateQueued {
		changes = append(changes, types.PropertyChange{Name: "info.completeTime", Val: time.Now()})
	}
	simulator.Map.Update(t, changes)
	return &methods.SetTaskStateBody{Res: &types.SetTaskStateResponse{}}
}

func (t *extTask) SetTaskDescription(req *types.SetTaskDescription) soap.HasFault {
	simulator.Map.Update(t, []types.PropertyChange{{Name: "info.description", Val: &req.Description}})
	return &methods.SetTaskDescriptionBody{Res: &types.SetTaskDescriptionResponse{}}
}

func (t *extTask) UpdateProgress(req *types.UpdateProgress) soap.HasFault {
	simulator.Map.Update(t, []types.PropertyChange{{Name: "info.progress", Val: req.PercentDone}})
	return &methods.UpdateProgressBody{Res: &types.UpdateProgressResponse{}}
}

// HostDatastoreSystem mounts NFS exports as datastores shared between hosts and removes them.
type HostDatastoreSystem struct {
	simulator.HostDatastoreSystem
}

func findNas(host, remotePath string) *simulator.Datastore {
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		if nas, ok := ds.Info.(*types.NasDatastoreInfo); ok && nas.Nas.RemoteHost == host && nas.Nas.RemotePath == remotePath {
			return ds
		}
	}
	return nil
}

// refs adds or removes ref in the Datastore list of a host's parent compute resource.
func parentDatastores(h *mo.HostSystem, ref types.ManagedObjectReference, add bool) {
	p := simulator.Map.Get(*h.Parent)
	f := reflect.ValueOf(p).Elem().FieldByName("Datastore").Addr().Interface().(*[]types.ManagedObjectReference)
	if add {
		simulator.Map.AddReference(p, f, ref)
	} else {
		simulator.Map.RemoveReference(p, f, ref)
	}
}

func mount(h *mo.HostSystem) types.DatastoreHostMount {
	return types.DatastoreHostMount{Key: h.Self, MountInfo: types.HostMountInfo{
		AccessMode: string(types.HostMountModeReadWrite), Mounted: types.NewBool(true), Accessible: types.NewBool(true)}}
}

// nasMounts keeps each NFS datastore's host list whole while hosts mount and unmount it in parallel.
var nasMounts sync.Mutex

// CreateNasDatastore backs the export with a directory of the stand-in (the simulator needs one);
// a host mounting an export that another host mounts already joins that datastore.
func (dss *HostDatastoreSystem) CreateNasDatastore(ctx *simulator.Context, c *types.CreateNasDatastore) soap.HasFault {
	nasMounts.Lock()
	defer nasMounts.Unlock()
	name := path.Base(c.Spec.LocalPath)
	if ds := findNas(c.Spec.RemoteHost, c.Spec.RemotePath); ds != nil && ds.Name == name {
		for _, m := range ds.Host {
			if m.Key == dss.Host.Self {
				return &methods.CreateNasDatastoreBody{Fault_: simulator.Fault("already mounted", &types.DuplicateName{Name: name, Object: ds.Self})}
			}
		}
		ds.Host = append(ds.Host, mount(dss.Host))
		dss.Datastore = append(dss.Datastore, ds.Self)
		simulator.Map.AddReference(dss.Host, &dss.Host.Datastore, ds.Self)
		parentDatastores(dss.Host, ds.Self, true)
		return &methods.CreateNasDatastoreBody{Res: &types.CreateNasDatastoreResponse{Returnval: ds.Self}}
	}
	// the controller stand-in keeps each controller's volumes in <VCSIM_NFS_DIR>/<its address>/vol/...
	dir := filepath.Join(os.Getenv("VCSIM_NFS_DIR"), c.Spec.RemoteHost, c.Spec.RemotePath)
	if err := os.MkdirAll(dir, 0755); err != nil {
		return &methods.CreateNasDatastoreBody{Fault_: simulator.Fault(err.Error(), &types.HostConfigFault{})}
	}
	spec := *c
	spec.Spec.LocalPath = dir
	if spec.Spec.Type == "" {
		spec.Spec.Type = string(types.HostFileSystemVolumeFileSystemTypeNFS) // the API's default
	}
	r := dss.HostDatastoreSystem.CreateNasDatastore(ctx, &spec).(*methods.CreateNasDatastoreBody)
	if r.Res != nil {
		ds := simulator.Map.Get(r.Res.Returnval).(*simulator.Datastore)
		ds.Host = append(ds.Host, mount(dss.Host))
		// the simulator names it after the directory: the name is the local path asked for
		ds.Name, ds.Summary.Name, ds.Info.GetDatastoreInfo().Name = name, name, name
		vcenterID(dss, ds)
		r.Res.Returnval = ds.Self
		afterRefresh(ds.Self)
	}
	return r
}

// vcenterID gives a new datastore the datastore-NN id a vCenter gives, in place of the simulator's
// RemoteHost:RemotePath@folder, in every list the simulator put it in.
func vcenterID(dss *HostDatastoreSystem, ds *simulator.Datastore) {
	old := ds.Self
	simulator.Map.Remove(old)
	ds.Self.Value = "" // the registry numbers an object put without an id
	simulator.Map.Put(ds)
	dss.Datastore = append(without(dss.Datastore, old), ds.Self) // dss is locked while this call runs
	simulator.Map.RemoveReference(dss.Host, &dss.Host.Datastore, old)
	simulator.Map.AddReference(dss.Host, &dss.Host.Datastore, ds.Self)
	parentDatastores(dss.Host, old, false)
	parentDatastores(dss.Host, ds.Self, true)
	folder := simulator.Map.Get(*ds.Parent).(*simulator.Folder)
	simulator.Map.RemoveReference(folder, &folder.ChildEntity, old)
	simulator.Map.AddReference(folder, &folder.ChildEntity, ds.Self)
	for _, e := range simulator.Map.All("Datacenter") {
		dc := e.(*simulator.Datacenter)
		simulator.Map.WithLock(dc, func() {
			for i := range dc.Datastore {
				if dc.Datastore[i] == old {
					dc.Datastore[i] = ds.Self
				}
			}
		})
	}
	if b, ok := simulator.Map.Get(ds.Browser).(*simulator.HostDatastoreBrowser); ok {
		b.Datastore = append(without(b.Datastore, old), ds.Self)
	}
}

// RemoveDatastore unmounts an NFS datastore from this host (it goes when no host mounts it) and
// deletes any other datastore.
func (dss *HostDatastoreSystem) RemoveDatastore(ctx *simulator.Context, req *types.RemoveDatastore) soap.HasFault {
	nasMounts.Lock()
	defer nasMounts.Unlock()
	ds, ok := simulator.Map.Get(req.Datastore).(*simulator.Datastore)
	if !ok {
		return &methods.RemoveDatastoreBody{Fault_: simulator.Fault("", &types.ManagedObjectNotFound{Obj: req.Datastore})}
	}
	if len(ds.Vm) != 0 {
		return &methods.RemoveDatastoreBody{Fault_: simulator.Fault("", &types.ResourceInUse{Type: ds.Self.Type, Name: ds.Name})}
	}
	_, nas := ds.Info.(*types.NasDatastoreInfo)
	var keep []types.DatastoreHostMount
	for _, m := range ds.Host {
		if nas && m.Key != dss.Host.Self {
			keep = append(keep, m)
			continue
		}
		h := simulator.Map.Get(m.Key).(*simulator.HostSystem)
		vmfsUnmounted(&h.HostSystem, ds)
		simulator.Map.RemoveReference(h, &h.Datastore, ds.Self)
		parentDatastores(&h.HostSystem, ds.Self, false)
		if hds, ok := simulator.Map.Get(*h.ConfigManager.DatastoreSystem).(*HostDatastoreSystem); ok {
			hds.Datastore = without(hds.Datastore, ds.Self) // dss is locked while this call runs
		}
	}
	ds.Host = keep
	if len(keep) == 0 { // mounted nowhere: the datastore goes from the inventory
		ds.DestroyTask(ctx, &types.Destroy_Task{This: ds.Self})
	}
	return &methods.RemoveDatastoreBody{Res: &types.RemoveDatastoreResponse{}}
}

func without(refs []types.ManagedObjectReference, ref types.ManagedObjectReference) []types.ManagedObjectReference {
	var out []types.ManagedObjectReference
	for _, r := range refs {
		if r != ref {
			out = append(out, r)
		}
	}
	return out
}

// HostStorageSystem turns software iSCSI on and off and keeps the adapter's send targets.
type HostStorageSystem struct {
	simulator.HostStorageSystem
}

func (s *HostStorageSystem) UpdateSoftwareInternetScsiEnabled(req *types.UpdateSoftwareInternetScsiEnabled) soap.HasFault {
	s.StorageDeviceInfo.SoftwareInternetScsiEnabled = req.Enabled
	return &methods.UpdateSoftwareInternetScsiEnabledBody{Res: &types.UpdateSoftwareInternetScsiEnabledResponse{}}
}

func (s *HostStorageSystem) hba(device string) *types.HostInternetScsiHba {
	for _, a := range s.StorageDeviceInfo.HostBusAdapter {
		if hba, ok := a.(*types.HostInternetScsiHba); ok && hba.Device == device {
			return hba
		}
	}
	return nil
}

func (s *HostStorageSystem) UpdateInternetScsiAlias(req *types.UpdateInternetScsiAlias) soap.HasFault {
	hba := s.hba(req.IScsiHbaDevice)
	if hba == nil {
		return &methods.UpdateInternetScsiAliasBody{Fault_: simulator.Fault("", &types.NotFound{})}
	}
	hba.IScsiAlias = req.IScsiAlias
	return &methods.UpdateInternetScsiAliasBody{Res: &types.UpdateInternetScsiAliasResponse{}}
}

func (s *HostStorageSystem) AddInternetScsiSendTargets(req *types.AddInternetScsiSendTargets) soap.HasFault {
	hba := s.hba(req.IScsiHbaDevice)
	if hba == nil {
		return &methods.AddInternetScsiSendTargetsBody{Fault_: simulator.Fault("", &types.NotFound{})}
	}
	hba.ConfiguredSendTarget = append(hba.ConfiguredSendTarget, req.Targets...)
	return &methods.AddInternetScsiSendTargetsBody{Res: &types.AddInternetScsiSendTargetsResponse{}}
}

// installDatastoreSupport puts the additions in place of the simulator's objects.
func installDatastoreSupport() {
	orig := simulator.Map.Get(*vpx.ServiceContent.TaskManager).(*simulator.TaskManager)
	tm := &TaskManager{TaskManager: simulator.TaskManager{TaskManager: orig.TaskManager}}
	simulator.Map.RemoveHandler(orig)
	simulator.Map.Put(tm)
	simulator.Map.AddHandler(tm)
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		if h.Capability == nil { // what an ESXi 6.5 host reports of the capabilities clients read
			h.Capability = &types.HostCapability{CloneFromSnapshotSupported: types.NewBool(true), DatastorePrincipalSupported: true,
				Nfs41Supported: types.NewBool(true), Nfs41Krb5iSupported: types.NewBool(true), VmfsDatastoreMountCapable: types.NewBool(true),
				VmotionSupported: true, MaxSupportedVMs: 1024}
		}
		// advanced settings of its own, with the storage ones at ESXi's defaults, seen in config.option
		om := simulator.Map.Get(*h.ConfigManager.AdvancedOption).(*simulator.OptionManager)
		var own []types.BaseOptionValue
		for _, o := range om.Setting {
			v := *o.GetOptionValue()
			own = append(own, &v)
		}
		own = append(own, &types.OptionValue{Key: "NFS.MaxVolumes", Value: int32(8)},
			&types.OptionValue{Key: "LVM.EnableResignature", Value: int32(0)})
		om.Setting = own
		h.Config.Option = own
		// an iSCSI software adapter, as an ESXi host with software iSCSI enabled has
		iscsi := &types.HostInternetScsiHba{HostHostBusAdapter: types.HostHostBusAdapter{Key: "key-vim.host.InternetScsiHba-vmhba64",
			Device: "vmhba64", Status: "online", Model: "iSCSI Software Adapter", Driver: "iscsi_vmk"},
			IsSoftwareBased: true, IScsiName: "iqn.1998-01.com.vmware:" + strings.ToLower(h.Name)}
		h.Config.StorageDevice.HostBusAdapter = append(h.Config.StorageDevice.HostBusAdapter, iscsi)
		ss := simulator.Map.Get(*h.ConfigManager.StorageSystem).(*simulator.HostStorageSystem)
		info := *ss.StorageDeviceInfo
		info.HostBusAdapter = append(append([]types.BaseHostHostBusAdapter{}, info.HostBusAdapter...), iscsi)
		ss.StorageDeviceInfo = &info
		ss.HBA = append(append([]types.BaseHostHostBusAdapter{}, ss.HBA...), iscsi)
		info.SoftwareInternetScsiEnabled = true
		simulator.Map.Put(&HostStorageSystem{HostStorageSystem: *ss})
		old := simulator.Map.Get(*h.ConfigManager.DatastoreSystem).(*simulator.HostDatastoreSystem)
		simulator.Map.Put(&HostDatastoreSystem{HostDatastoreSystem: *old})
	}
}

var bodyMethod = regexp.MustCompile(`<(?:[\w-]+:)?Body[^>]*>\s*<(?:[\w-]+:)?(\w+)`)

var typeAttrs = regexp.MustCompile(`([\w-]+:type="[^"]*") type="([^"]*)"`)

var newer = map[string]bool{}

func init() {
	for _, f := range strings.Fields(newerFields) {
		newer[f] = true
	}
}

// dropNewer leaves out the elements named in newerFields (with what they hold); a "parent>name"
// entry drops name only inside an element called parent.
func dropNewer(b []byte) []byte {
	var out bytes.Buffer
	var open []string
	for i := 0; i < len(b); {
		j := bytes.IndexByte(b[i:], '<')
		if j < 0 {
			out.Write(b[i:])
			break
		}
		out.Write(b[i : i+j])
		i += j
		end := bytes.IndexByte(b[i:], '>') + i
		if end < i {
			out.Write(b[i:])
			break
		}
		k := i + 2
		for k < end && b[k] != ' ' && b[k] != '/' {
			k++
		}
		name := string(b[i+1 : k])
		selfClosed := b[end-1] == '/'
		switch {
		case strings.HasPrefix(name, "/"):
			if len(open) > 0 {
				open = open[:len(open)-1]
			}
		case strings.HasPrefix(name, "?") || strings.HasPrefix(name, "!"):
		case newer[name] || (len(open) > 0 && newer[open[len(open)-1]+">"+name]):
			if !selfClosed {
				end = skipElement(b, name, end+1) - 1
			}
			i = end + 1
			continue
		case !selfClosed:
			open = append(open, name)
		}
		out.Write(b[i : end+1])
		i = end + 1
	}
	return out.Bytes()
}

// skipElement returns the index after the close tag of the element named name whose content starts at p.
func skipElement(b []byte, name string, p int) int {
	open, closeTag := []byte("<"+name), []byte("</"+name+">")
	for depth := 1; depth > 0; {
		c := bytes.Index(b[p:], closeTag)
		if c < 0 {
			return len(b)
		}
		if o := bytes.Index(b[p:], open); o >= 0 && o < c && (b[p+o+len(open)] == '>' || b[p+o+len(open)] == ' ') {
			depth++
			p += o + len(open)
			continue
		}
		depth--
		p += c + len(closeTag)
	}
	return p
}

// typeFirst writes an object reference's type attribute before its xsi:type, as vCenter does
// (clients that look attributes up by local name take the first "type"), and drops newer fields.
func typeFirst(h http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if r.Method != http.MethodPost {
			h.ServeHTTP(w, r)
			return
		}
		req, _ := io.ReadAll(r.Body)
		// a datastore's storage info refresh is its refresh (then sized as its storage is)
		refresh := bytes.Contains(req, []byte("RefreshDatastore"))
		storageInfo := bytes.Contains(req, []byte("RefreshDatastoreStorageInfo"))
		req = bytes.ReplaceAll(req, []byte("RefreshDatastoreStorageInfo"), []byte("RefreshDatastore"))
		r.Body = io.NopCloser(bytes.NewReader(req))
		r.ContentLength = int64(len(req))
		rec := httptest.NewRecorder()
		h.ServeHTTP(rec, r)
		if m := refreshThis.FindSubmatch(req); refresh && m != nil {
			afterRefresh(types.ManagedObjectReference{Type: "Datastore", Value: html.UnescapeString(string(m[1]))})
		}
		body := byteArrays(dropNewer(typeAttrs.ReplaceAll(rec.Body.Bytes(), []byte(`type="$2" $1`))))
		if storageInfo {
			body = bytes.ReplaceAll(body, []byte("RefreshDatastoreResponse"), []byte("RefreshDatastoreStorageInfoResponse"))
		}
		if m := bodyMethod.FindSubmatch(req); rec.Code == http.StatusOK && len(body) == 0 && m != nil {
			// a method without result whose simulator answer left the response out
			body = []byte(`<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">` +
				`<soapenv:Body><` + string(m[1]) + `Response xmlns="urn:vim25"></` + string(m[1]) + `Response></soapenv:Body></soapenv:Envelope>`)
			rec.Header().Set("Content-Type", "text/xml; charset=utf-8")
		}
		for k, v := range rec.Header() {
			if k != "Content-Length" {
				w.Header()[k] = v
			}
		}
		w.WriteHeader(rec.Code)
		_, _ = bytes.NewReader(body).WriteTo(w)
	})
}
